/*
 * Starts one thread per texture file and busy-waits until every thread has decremented the shared
 * counter. It then sets owner.result to the collected textures, marked ready.
 */
package ru.talvomex.mmrs.cameraeasyar2.material

import java.io.File
import java.util.LinkedHashMap
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref

class TextureLoadingTask(val files: LinkedHashMap<String, File>, val owner: HideViewAction, val textureType: Int): () -> Unit {
    override fun invoke() {
        // The counter starts at the file count, so an empty map skips the wait and publishes an
        // empty list at once.
        val filesLength = Ref.IntRef().apply { element = files.size }

        // Each thread receives the file's index in the map's iteration order.
        files.toList().forEachIndexed { Idx_loader, (fileName, file) ->
            thread(block = TextureFileLoadTask(owner, fileName, file, Idx_loader, textureType, filesLength))
        }
        // wait until every loader thread has counted itself down
        while(synchronized(filesLength) { filesLength.element } > 0){
            Thread.sleep(1)
        }

        owner.result = HideViewAction.MarkerItem().apply { textures = owner.textures.map { (_, v) -> v }.toMutableList();status = HideViewAction.MarkerItem.TextureStatus.TEXTURE_READY }
    }
}
