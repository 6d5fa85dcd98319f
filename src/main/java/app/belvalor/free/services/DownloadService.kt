/*
 * Runs an Android service that downloads music tracks to external storage, with at most four
 * active at once and the rest waiting in a queue. A start intent either cancels one active
 * download by its key or hands over a list of tracks. startDownload removes duplicates, queues the
 * tracks in espera and starts some of them, each on its own thread through MyFIleDownloader. The
 * shared FileListener moves a finished or failed track from downloadList into terminados or
 * errados, posts a notification and a local broadcast, starts the next queued track and stops the
 * service once nothing is active. A handler loop refreshes a foreground progress notification
 * every second while downloads run, and bound clients reach these maps and methods through
 * MyBinder.
 */
package app.belvalor.free.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.wifi.WifiManager
import android.os.Binder
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import android.support.v4.content.LocalBroadcastManager
import android.util.Log

import app.belvalor.free.MainActivity
import app.belvalor.free.R
import app.belvalor.free.interfaces.FileListener
import app.belvalor.free.models.Music
import app.belvalor.free.models.MyFIleDownloader
import app.belvalor.free.util.Constants

class DownloadService : Service() {
    /**
     * Notification id used by the foreground progress notification, by the cancel in
     * podePararServico and by an onError notification posted when no download remains, so that
     * error replaces the progress entry.
     */
    private val DONWLOAD_RUNNING = 4928
    private lateinit var notificationManager: NotificationManager
    private var builder: NotificationCompat.Builder? = null
    private lateinit var handler: Handler
    private lateinit var wifiLock: WifiManager.WifiLock
    private lateinit var fileListener : FileListener

    /**
     * Active downloads keyed by key(music). download() caps this map at four entries, and an entry
     * leaves it on completion, error or cancel.
     */
    var downloadList = HashMap<String, MyFIleDownloader>()
    /**
     * Finished tracks by key. getIntentDownloaded turns them into the list handed to MainActivity.
     */
    var terminados = HashMap<String, Music>()
    /**
     * Failed tracks by key. A start intent carrying "tryAgain" removes its key here.
     */
    var errados = HashMap<String, Music>()
    /**
     * Queue of tracks waiting for a free slot. Index 0 is the one started next.
     */
    var espera = mutableListOf<Music>()

   /**
    * Runs on the main-thread handler and reposts itself every second only while downloadList is
    * non-empty. Apart from onCreate, nothing here posts it again once it finds the map empty.
    */
   private val updateDownloadControls = object : Runnable {
        override fun run() {
            try {
                if(downloadList.size > 0) {
                    noficatiionProgress(
                        "${downloadList.size} downloads in progress",
                        "${espera.size} waiting"
                    )
                    handler.postDelayed(this, 1000)
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Example: with three finished tracks the intent carries a three-item list and "p" = 2, the
     * last index in HashMap iteration order, which need not match completion order. Request code 0
     * with FLAG_UPDATE_CURRENT makes each call replace the extras of the same pending intent.
     */
    fun getIntentDownloaded() : PendingIntent{
        val list = ArrayList<Music>()
        for ((k, v) in terminados) {
            list.add(v)
        }

        val resultIntent = Intent(this, MainActivity::class.java)
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        resultIntent.putParcelableArrayListExtra("list",list)
        resultIntent.putExtra("ok",0)
        resultIntent.putExtra("p",list.size - 1)

       return PendingIntent.getActivity(
            this,
            0,
            resultIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /**
     * Request code 1 keeps this pending intent apart from codes 0 and 2, which target the same
     * activity. With a shared code, FLAG_UPDATE_CURRENT would overwrite their extras.
     */
    fun getIntentErros() : PendingIntent {
        val resultIntent = Intent(this, MainActivity::class.java)
        resultIntent.putExtra("verDownloads", "verDownloads")
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
       return PendingIntent.getActivity(
            this,
            1,
            resultIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    override fun onCreate() {
        createChannel()
        // The Wi-Fi lock is held for the whole life of the service and released in onDestroy.
        wifiLock = (getApplicationContext().getSystemService(Context.WIFI_SERVICE) as WifiManager)
            .createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock")

        wifiLock.acquire()

        notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        handler = Handler()
        handler.postDelayed(updateDownloadControls, 1)

        espera = ArrayList()
        fileListener = object : FileListener {
            override fun onComplete(tag: String) {
                try {
                    // getValue throws for a tag not in downloadList, and the catch then skips
                    // every later step.
                    terminados[tag] = downloadList.getValue(tag).music
                    sendLocationBroadcast(Constants.DOWN_FINISHED, tag)
                    downloadList.remove(tag)
                    createNofication(
                        "Downloaded" + tag + "!",
                        terminados.size.toString() + " finished",
                        8764,getIntentDownloaded())

                    // One slot has just been freed, so fewer than four downloads are active and
                    // download() does not refuse the queued track before it is dropped from the
                    // queue.
                    if (espera != null && espera.size > 0) {
                        download(espera[0])
                        espera.removeAt(0)
                    }
                    // Stops the service only when no queued track was started above and nothing
                    // else is active.
                    podePararServico()

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onError(tag: String, error: Exception) {
                try {
                    errados[tag] = downloadList.getValue(tag).music
                    downloadList.remove(tag)
                    // A failed download frees its slot for the first queued item, as onComplete does.
                    if (espera.size > 0 && download(espera[0])) {
                        espera.removeAt(0)
                    }
                    // Example: if this error leaves downloadList empty, the notification reuses
                    // DONWLOAD_RUNNING and replaces the progress notification. With downloads
                    // still running, it uses 8766 beside it.
                    var nof_id = 8766
                    if (downloadList.size == 0) {
                        nof_id = DONWLOAD_RUNNING
                    }
                    createNofication(
                        "Error",
                        errados.size.toString() + "",
                        nof_id, getIntentErros())
                    sendLocationBroadcast(Constants.ERRO_DOWNLOAD, tag)
                } catch (ignore: Exception) {
                }
            }

            override fun onCancel(tag: String) {}
            override fun onStart(tag: String) {}
        }
    }

    private fun sendLocationBroadcast(action: String, tag: String?) {
        // Reaches only receivers registered with LocalBroadcastManager in this process. "action"
        // marks the track as finished or failed, and "tag" gives its key.
        val intent = Intent("mFSr_down")
        intent.putExtra("action", action)
        intent.putExtra("tag", tag)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    /**
     * Each bind returns a new MyBinder. Its service property gives the caller this instance, so
     * the caller can call cancel or cancelAll or read the maps directly.
     */
    override fun onBind(objIndent: Intent): IBinder? {
        return MyBinder()
    }

    inner class MyBinder : Binder() {
        val service: DownloadService
            get() = this@DownloadService
    }

    override fun onDestroy() {
        // Passing true also removes the progress notification.
        stopForeground(true)
        try {
            terminados.clear()
            downloadList.clear()
            wifiLock.release()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * temControlMusic handles a cancel request first; any other intent has its "espera" list
     * queued. If that extra is absent, list!! in startDownload throws and the catch stops the
     * service when nothing is active. START_REDELIVER_INTENT asks the system to restart the
     * service and redeliver the last intent if the process is killed.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        try {
            if (temControlMusic(intent)) {
                return START_REDELIVER_INTENT
            } else {
                val list = intent.getParcelableArrayListExtra<Music>("espera")

               val tyrAgainTag = intent.getStringExtra("tryAgain")
                // Clearing the tag from both maps lets startDownload accept the track again,
                // because it skips keys that are already active.
                if (tyrAgainTag != null) {
                    errados.remove(tyrAgainTag)
                    downloadList.remove(tyrAgainTag)
                }

                startDownload(list)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            podePararServico()
        }
        return START_REDELIVER_INTENT
    }

    fun podePararServico() {
        var paro = false
        // Stops when nothing is active, even if items remain in espera.
        if (downloadList == null || downloadList.size == 0) paro = true
        if (paro) {
            // The progress notification is cancelled before stopSelf, and onDestroy removes it
            // again through stopForeground.
            notificationManager.cancel(DONWLOAD_RUNNING)
            stopSelf()
        }
    }

    // The "title - artist" key under which a track is downloaded, queued and named on disk.
    private fun key(music: Music) = music.titulo + " - " + music.artista

    fun contensDownList(itemDownload: Music):Boolean {
        return downloadList.containsKey(key(itemDownload))
    }
    private fun startDownload(list: MutableList<Music>?) {
        if (espera == null) {
            espera = ArrayList()
        }
        val n = list!!.size
        for (i in 0 until n) {
            val music = list[i]
            // Checks against the growing espera as well as downloadList, so a track listed twice,
            // already queued or already active is added once.
            if (espera.none { key(it) == key(music) } && !contensDownList(music)) {
                espera.add(music)
            }
        }
        // Empties the caller's list, which is the list read from the start intent.
        list.clear()
        // Starts at most three queued items in one pass, and only when fewer than three are
        // active. download() itself refuses once four are running, and a refused item waits.
        if (downloadList.size < 3) {
            // Example: with two active and five queued, the first two passes start downloads
            // (three, then four active). The third is refused, leaving three queued.
            for (i in 1..3) {
                if (espera.size > 0 && download(espera[0])) {
                    espera.removeAt(0)
                }
            }
        }
    }

    /**
     * Unlike temControlMusic, this also drops the key from errados, starts the head of the queue
     * and may stop the service. If the key is not active, nothing is cancelled, but the queue head
     * is still started.
     */
    fun cancel(key: String) {
        try {
            val itemDownload = downloadList[key]
            itemDownload?.cancelar()
            downloadList.remove(key)
            errados.remove(key)
            if (espera != null && espera.size > 0) {
                download(espera[0])
                espera.removeAt(0)
            }
            podePararServico()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Posting again with the same nof_id replaces the earlier notification. Auto-cancel dismisses
     * it when tapped.
     */
    fun createNofication(titulo: String, subtitle: String, nof_id : Int,pendingIntent: PendingIntent) {
        val mBuilder = NotificationCompat.Builder(this, Constants.ID_CHANNEL)
            .setSmallIcon(R.drawable.notification_icon_background)
        if (Build.VERSION.SDK_INT >= 26) {
            mBuilder.setChannelId(Constants.ID_CHANNEL)
        }

        mBuilder.setContentIntent(pendingIntent)
        mBuilder.setContentText(subtitle)
            .setContentTitle(titulo)
        mBuilder.setAutoCancel(true)
        notificationManager.notify(nof_id, mBuilder.build())
    }

    /**
     * The builder is created once. The first call promotes the service to the foreground under
     * DONWLOAD_RUNNING, and later calls only update the text and progress of that notification.
     */
    fun noficatiionProgress(titulo: String, subtitle: String) {
        if (builder == null) {
            builder = NotificationCompat.Builder(this, Constants.ID_CHANNEL)
                .setSmallIcon(R.drawable.ic_file_download_white_24dp)

            if (Build.VERSION.SDK_INT >= 26) {
                builder!!.setChannelId(Constants.ID_CHANNEL)
            }
            val resultIntent = Intent(this, MainActivity::class.java)
            resultIntent.putExtra("verDownloads", "verDownloads")
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            val resultPendingIntent = PendingIntent.getActivity(
                this,
                2,
                resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
            builder!!.setContentIntent(resultPendingIntent)
            builder!!.setSound(null)
            builder!!.setOnlyAlertOnce(true)
            startForeground(DONWLOAD_RUNNING, builder!!.build())
        }
        builder!!.setContentText(subtitle)
            .setContentTitle(titulo)
        try {
            // Only the first entry in HashMap iteration order sets the bar, so a progress of 42.7
            // shows as 42 of 100. An exception from getProgress resets the bar to 0.
            for ((k, v) in downloadList) {
                Log.i("progress", "" + v.getProgress().toInt())
                builder!!.setProgress(
                    100, v.getProgress().toInt(),
                    false
                )
                break
            }
        } catch (e: Exception) {
            builder!!.setProgress(100, 0, false)
        }
        notificationManager.notify(DONWLOAD_RUNNING, builder!!.build())
    }

    /**
     * On API 26 and above, notifications need this channel. Sound, vibration and lights are off,
     * so each one-second progress update arrives silently.
     */
    fun createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            val nMgr = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            val nChannel = NotificationChannel(
                Constants.ID_CHANNEL,
                "whatlisten channel",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            nChannel.description = "Whatlisten service"
            nChannel.enableLights(false)
            nChannel.vibrationPattern = null
            nChannel.setSound(null, null)
            nChannel.lightColor = Color.BLUE
            nChannel.enableVibration(false)
            nMgr.createNotificationChannel(nChannel)
        }
    }

    /**
     * Returns true only when CANCELAR names an active download. An unknown tag makes getValue
     * throw, so it returns false and onStartCommand treats the intent as a queue request. Unlike
     * cancel(), this starts no queued track and does not stop the service.
     */
    fun temControlMusic(intent: Intent): Boolean {
        try {
            if (intent.getStringExtra(Constants.CANCELAR) != null) {
                val tag = intent.getStringExtra(Constants.CANCELAR)
                val itemDownload = downloadList.getValue(tag!!)
                itemDownload.cancelar()
                downloadList.remove(tag)
                return true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Clears the queue and the failures and cancels every active downloader before stopping the
     * service. terminados is kept.
     */
    fun cancelAll() {
        if (espera != null) {
            espera.clear()
        }
        if (errados != null) {
            errados.clear()
        }
        if (downloadList != null) {
            for (key in downloadList.entries) {
                val itemDownload =
                    downloadList.getValue(key.key)
                itemDownload.cancelar()
            }
            downloadList.clear()
            podePararServico()
        }
    }

    /**
     * Returns false only when four downloads are active. It also returns true when the key is
     * already active, in which case nothing new starts, or when setup threw. Example: titulo
     * "Song" and artista "Band" are saved as "Song - Band.mp3" under BelvaLor in external storage.
     */
    fun download(itemDownload: Music): Boolean {
        if (downloadList.size == 4) return false
        try {
            val nameFile = key(itemDownload)
            if (!downloadList.containsKey(nameFile)) {
                val myFIleDownloader = MyFIleDownloader(itemDownload, handler)
                myFIleDownloader.setPath(
                    Environment.getExternalStorageDirectory()
                        .getPath() + "/" + "BelvaLor",
                    nameFile,".mp3"
                )
                myFIleDownloader.setFileListener(fileListener)
                myFIleDownloader.setTag(nameFile)
                myFIleDownloader.context = this
                downloadList[nameFile] = myFIleDownloader
                // start() runs off the main thread, and the result comes back through
                // fileListener.
                Thread {
                    myFIleDownloader.start()
                }.start()

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return true
    }



    companion object {
        private const val TAG = "NotificationService"
    }

}
