package cn.garretix.sdk

import api.model.IndexModel

/**
 * Video with its alpha channel packed into the frame (media types 10 and 11): one half of each
 * frame holds the colour, the other half the alpha as grey. horizontalLayout puts them side by
 * side (colour left, alpha right); otherwise colour is on top and alpha below.
 */
open class VideoWithAlphaRenderer(model: IndexModel, index: Int) : VideoRenderer(model, index, false) {

    var horizontalLayout = false

    override fun init() {
        val colourUV: String
        val alphaUV: String
        if (horizontalLayout) {
            colourUV = "vec2(vtexcoord.x * 0.5, vtexcoord.y)"
            alphaUV = "vec2(0.5 + vtexcoord.x * 0.5, vtexcoord.y)"
        } else {
            colourUV = "vec2(vtexcoord.x, vtexcoord.y * 0.5)"
            alphaUV = "vec2(vtexcoord.x, 0.5 + vtexcoord.y * 0.5)"
        }
        frag_code = "#extension GL_OES_EGL_image_external : require\n" +
                "#ifdef GL_ES\n" +
                "precision highp float;\n" +
                "#endif\n" +
                "varying vec2 vtexcoord;\n" +
                "uniform samplerExternalOES texture;\n" +
                "uniform float fade;\n" +
                "void main(void){\n" +
                "     vec4 c = texture2D(texture, $colourUV);\n" +
                "     float a = texture2D(texture, $alphaUV).g;\n" +
                "     gl_FragColor = vec4(c.rgb, a * fade);\n" +
                "}\n"
        super.init()
    }
}
