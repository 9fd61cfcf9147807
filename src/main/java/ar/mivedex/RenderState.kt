package ar.mivedex

import app.camera.ar.ProjectionOverlay

/**
 * What MiveDexRenderer draws for one button: its sprites in drawing order, which of them is the
 * back that dims while pressed (-1 none), and the tap area when the button has a link.
 */
class RenderState(val item: ItemHandle) {
    val materials = ArrayList<SpriteMaterial>()
    var selectedIndex = -1
    internal var texture: ProjectionOverlay? = null
}
