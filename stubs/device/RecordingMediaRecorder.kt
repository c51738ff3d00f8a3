// Stand-in for the device's recorder: a Robolectric shadow of MediaRecorder (listed in robolectric.properties).
// Like a device, it opens the output file on prepare and fails the stop when no frame was recorded, leaving
// the file without a duration. It keeps the time recorded across pause and resume on SystemClock, and on
// stop writes the file (not a real MP4) and gives MediaMetadataRetriever its duration.
package cyrivia.plugin.screenrecorder.device

import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.os.SystemClock

import java.io.FileOutputStream

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaRecorder

@Implements(MediaRecorder::class)
class RecordingMediaRecorder : ShadowMediaRecorder() {
    private var output: FileOutputStream? = null
    private var recordedMillis = 0L
    private var runningSince: Long? = null

    @Implementation
    override fun prepare() {
        output = FileOutputStream(outputPath)
        super.prepare()
    }

    @Implementation
    override fun start() {
        super.start()
        recordedMillis = 0L
        runningSince = SystemClock.uptimeMillis()
    }

    @Implementation
    protected fun pause() {
        runningSince?.let { recordedMillis += SystemClock.uptimeMillis() - it }
        runningSince = null
    }

    @Implementation
    protected fun resume() {
        runningSince = runningSince ?: SystemClock.uptimeMillis()
    }

    @Implementation
    override fun stop() {
        super.stop()
        pause()
        output?.use { if (recordedMillis > 0) it.write("screen recording, $recordedMillis ms\n".toByteArray()) }
        output = null
        if (recordedMillis == 0L) throw RuntimeException("stop failed.")
        ShadowMediaMetadataRetriever.addMetadata(
            outputPath, MediaMetadataRetriever.METADATA_KEY_DURATION, recordedMillis.toString()
        )
    }
}
