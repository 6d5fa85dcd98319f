/*
 * Downloads the link of one Music item over HTTPS into a file under a chosen directory, and
 * reports start, cancel, error and completion to a FileListener along with a tag. Callers chain
 * setFileListener, setTag and setPath, then call start, which does blocking network and disk work
 * on the calling thread. While start copies data in 1024-byte chunks, it updates a shared byte
 * count. getProgress, getDownloaded and a Handler-driven speed sampler all read that count.
 * cancelar sets a flag that the copy loop checks after each read. On success the file is passed to
 * the media scanner, and completion is reported from the scan callback.
 */
package app.belvalor.free.models

import android.content.Context
import android.media.MediaScannerConnection
import android.os.Handler
import android.util.Log
import app.belvalor.free.interfaces.FileListener
import app.belvalor.free.util.Constants
import app.belvalor.free.util.SDCardUtil
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.ProtocolException
import java.net.URL
import javax.net.ssl.HttpsURLConnection

class MyFIleDownloader {

    /**
     * Passed to the media scanner when start finishes without cancel or failure.
     */
    var context: Context? = null

    private var fileListener: FileListener? = null

    fun getFileListener(): FileListener? {
        return fileListener
    }

    fun setFileListener(fileListener: FileListener): MyFIleDownloader {
        this.fileListener = fileListener
        return this
    }

    /**
     * Stays -1 until start reads the Content-Length header, and is -1 again when the server does
     * not send a length.
     */
    private var fileSize: Long = -1
    /**
     * Sent back with every listener callback, so one listener can tell several downloads apart.
     */
    private var tag = ""

    fun getTag(): String {
        return tag
    }

    fun setTag(tag: String): MyFIleDownloader {
        this.tag = tag
        return this
    }

    /**
     * Call setPath and setFileListener first, because pathDir, name and fileListener are
     * dereferenced with !!. Returns only after the stream ends, fails or is cancelled.
     */
    fun start() {
        fileListener!!.onStart(tag)
        var fileOutputStream: OutputStream? = null
        var inputStream: InputStream? = null
        try {
            // This counter is shared with getProgress, getDownloaded and the speed sampler.
            downloaded = 0
            val url = URL(music.link)

            val con = url.openConnection() as HttpsURLConnection?
            con!!.readTimeout = 10000
            inputStream = BufferedInputStream(con.inputStream)
            val type = con.contentType
            // Only these three exact content types change the extension. Any other type, including
            // one with parameters, keeps the extension from setPath or the default .m4a.
            if (type != null && type == "audio/mp4") {
                ext = ".m4a"
            } else if (type != null && type == "video/mp4") {
                ext = ".mp4"
            } else if (type != null && type == "video/3gpp") {
                ext = ".3gp"
            }
            if (!File(pathDir!!).exists()) {
                File(pathDir!!).mkdirs()
            }
            file = File(pathDir, name!! + ext)
            absolutePath = file!!.absolutePath
            try {
                Log.i("typeFile", "" + con.contentType)
                // A server that sends no length gives -1 here, which makes getProgress report 1.
                fileSize = con.contentLength.toLong()
            } catch (e: NumberFormatException) {
                fileSize = -1
            } catch (e: Exception) {
                e.printStackTrace()
            }

            if (downloaded == 0) {
                fileOutputStream = BufferedOutputStream(FileOutputStream(file!!), 1024)
            } else {
                fileOutputStream = BufferedOutputStream(FileOutputStream(file!!, true), 1024)
            }


            val data = ByteArray(1024)
            var count: Int
            // Starts the one-second sampler before the first read. The sampler stops itself after
            // finally clears run.
            speed()
            while (true) {
                count = inputStream.read(data)
                // read returns -1 at the end of the stream, and a zero count ends the loop too.
                if(count <= 0){
                    break
                }
                // Checked only after a read returns data, so the chunk just read is dropped and
                // the partial file stays on disk.
                if (cancelar) {
                    fileListener!!.onCancel(tag)
                    Log.i("initDownload", Constants.CANCELAR)
                    inputStream.close()
                    break
                }
                downloaded += count
                fileOutputStream.write(data, 0, count)
                Log.i("initDownload", "" + downloaded)
            }

        } catch (e:ProtocolException){
            try {
                // A stream that ends early is reported as an error too. failed keeps the finally
                // block from sending onComplete after onError.
                this.failed = true
                fileListener!!.onError(tag, e)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
            this.failed = true
            fileListener!!.onError(tag, e)
        } finally {
            // Clearing run stops the speed sampler at its next tick, however start ended.
            run = false
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close()
                }
                if (inputStream != null) {
                    inputStream.close()
                }

            } catch (e: IOException) {
                // Bytes still buffered were not written, so the file is not complete.
                if (!cancelar && !failed) {
                    this.failed = true
                    fileListener!!.onError(tag, e)
                }
            }
            // Completion is reported once the media scanner has indexed the file
            if (!cancelar && !failed) {
                MediaScannerConnection.scanFile(
                    context, arrayOf(absolutePath),
                    null
                ) { path, uri -> fileListener!!.onComplete(tag) }

            }

        }
    }

    private var pathDir: String? = null
    private var name: String? = null
    var music: Music
    private var file: File? = null
    private var cancelar = false
    private var downloaded = 0
    var handler: Handler
    private var run = true
    private var speed = 0
    private var ext =".m4a"
    private var absolutePath: String?=null

    fun setPath(pathDir: String, name: String): MyFIleDownloader {
        this.pathDir = pathDir
        this.name = SDCardUtil.validFileName(name)
        return this
    }

    fun setPath(pathDir: String, name: String, ext: String): MyFIleDownloader {
        this.ext = ext
        this.pathDir = pathDir
        this.name = SDCardUtil.validFileName(name)
        return this
    }

    fun cancelar() {
        this.cancelar = true
    }

    fun getCancelar(): Boolean {
        return cancelar
    }

    fun getFileSize(): Long {
        return fileSize
    }

    fun getDownloaded(): Int {
        return downloaded
    }

    private var lastGetDownloaded = 0

    /**
     * Gives a whole percent by integer division, so 512 of 2048 bytes gives 25. With an unknown or
     * zero size it returns 1.
     */
    fun getProgress(): Long {
        try {
            return if (fileSize > 0) {
                (downloaded.toLong() * 100 / fileSize);
            } else 1
        } catch (e: Exception) {
            return 1
        }
    }

    // Samples the downloaded byte count every second while the download runs
    fun speed() {
        // Each tick takes the bytes added since the last tick and divides by 1000. For example,
        // 51200 new bytes give a speed of 51.
        lastGetDownloaded = downloaded
        handler.postDelayed({
            speed = (downloaded - lastGetDownloaded)/1000

            if (run)
                speed()
        }, 1000)
    }

    fun getSpeed() = speed
    fun getPathDir(): String? {
        // Returns null until start has built the file.
        return file?.absolutePath
    }

    private var failed = false

    /**
     * The handler's thread runs the speed sampler's callbacks, so it must have a Looper.
     */
    constructor(music: Music,handler: Handler) {
        this.music = music
        this.handler = handler
    }

    fun getAbsolutePath(): String? {
        return absolutePath
    }


}
