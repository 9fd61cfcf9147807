package util.buffer;

import java.nio.ByteBuffer;

import launcher.CoroutineLauncher;

/**
 * Reads values from a window of a shared ByteBuffer that begins at dataOffset and spans dataLength
 * bytes.
 */
public class BufferReader {
    public ByteBuffer buffer;
    public int dataOffset; // сдвиг на каком байте начинаются данные
    public int dataLength; // длина данных
    public int headerOffset;

    /**
     * Creating any reader also creates the shared CoroutineLauncher instance if none exists yet.
     */
    public BufferReader(){
        // создаём общий экземпляр, если он ещё не создан
        if (CoroutineLauncher.instance == null) {
            CoroutineLauncher.instance = new CoroutineLauncher();
        }
    }

    /**
     * Читает короткое слово (2 байта) из буфера по заданному смещению.
     *
     * @param offset - смещение относительно начала данных в буфере.
     *               Читается 16-битное число, расположенное на смещении относительно начала данных.
     * @return значение числа или 0, если оба байта числа не помещаются в длину данных.
     */
    public int readShortAt(int offset) {
        // getShort uses an absolute index, so the buffer position does not move. The short is
        // sign-extended: bytes FF FF read as -1.
        int i = 0;
        if (offset < dataLength - 1) { // сравнение смещение с установленной длинной буфера
            // возвращает число в позиции начало данных + смещение
            i = buffer.getShort(dataOffset + offset);
        }
        return i;
    }
}
