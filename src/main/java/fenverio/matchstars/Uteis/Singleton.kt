package fenverio.matchstars.Uteis

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.support.v4.util.LruCache

/**
 * The value repeats the constant's name; changing it changes the key every user of it reads.
 */
const val REQUESTING_LOCATION_UPDATES_KEY = "REQUESTING_LOCATION_UPDATES_KEY"

class Singleton
private constructor(context: Context) {

    val cache: LruCache<String, Bitmap>  // Esta classe fornecida por Android permite implementar um cache facilmente
    var token: String? = null      // Token da sessão

    init {

        // Obtenha a quantidade de memória disponível na forma de um inteiro e converta-a para uso com uma LruCache
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Aplique 1/8 da capacidade total. Cada tipo de dispositivo tem uma, então a fração da memória depende disso.
        val cacheSize = 1024 * 1024 * am.memoryClass / 8

        cache = object : LruCache<String, Bitmap>(cacheSize) {
            // Must return bytes, the same unit as cacheSize, or the limit is wrong.
            override fun sizeOf(key: String, bitmap: Bitmap): Int {
                // O tamanho de cada entrada é medido em bytes da imagem, em vez da quantidade de entradas.
                return getSizeInBytes(bitmap).toInt()
            }
        }
    }

    private fun getSizeInBytes(bitmap: Bitmap): Long {
        // rowBytes includes any row padding, so this can exceed width*height*bytesPerPixel.
        return (bitmap.rowBytes * bitmap.height).toLong()
    }

    companion object {

        private var singleton:Singleton? = null

        /**
         * Only the first context builds the instance; later calls ignore theirs.
         */
        fun getSingleton(context: Context): Singleton {
            if (singleton == null) {
                singleton = Singleton(context)
            }
            return singleton!!
        }
    }

}
