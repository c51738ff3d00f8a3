/*
 * Drives recordScreen, recordPause, recordResume, recordFinish, recordCancel and recordStatus
 * through a HostSession, which answers permissions, overlay settings and capture consent and runs
 * the service, while the RecordingMediaRecorder shadow plays the device recorder. Answers are
 * compared as the text HostSession builds: "success" plus JSON, or "error", the code and the
 * message. The status numbers seen are 0 while recording, 1 when not recording and 2 when paused.
 * Time moves only through passTime on Robolectric's clock, and the recorder shadow measures that
 * clock.
 */
package cyrivia.plugin.screenrecorder

import android.Manifest
import android.app.Notification
import android.provider.MediaStore
import android.provider.Settings

import cyrivia.plugin.screenrecorder.ScreenRecorderPlugin.Companion.ScreenRecorderStatus
import cyrivia.plugin.screenrecorder.example.HostSession

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecordingTest {
    private lateinit var session: HostSession
    private lateinit var recordsDir: File

    @Before
    fun setUp() {
        // The status is set on the class, so it is reset here or a recording from an earlier test
        // would carry over.
        ScreenRecorderPlugin.recorderStatus = ScreenRecorderStatus.NOT_RECORDING
        session = HostSession()
        recordsDir = File(session.activity.applicationInfo.dataDir, "ScreenRecords")
    }

    /**
     * The one answer to recordStatus, for example success {"recordStatus":0}.
     */
    private fun status() = session.call("recordStatus").single()

    private fun startRecording(args: String = """{"fileName":"demo"}""") =
        assertEquals(listOf("success"), session.call("recordScreen", args))

    /** The gallery's videos, as relative path + display name to their bytes. */
    private fun galleryVideos(): Map<String, String> {
        val columns = arrayOf(MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA)
        // Each row becomes "RELATIVE_PATH/DISPLAY_NAME" mapped to the text of the file at DATA,
        // read in the column order given above.
        return session.activity.contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, null, null, null)!!
            .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) + "/" + c.getString(1) to File(c.getString(2)).readText() else null }.toMap() }
    }

    @Test
    fun recordScreenStartsTheForegroundServiceAndReportsRecording() {
        startRecording()

        assertEquals("""success {"recordStatus":0}""", status())
        val service = shadowOf(session.service!!.get())
        val notification = service.lastForegroundNotification
        assertEquals("Screen recording", notification.extras.getString(Notification.EXTRA_TITLE))
        // This is the same lookup CyriViaPlugin.getResourceID does, so it gives 0 when the app has
        // no mipmap named logo.
        val logo = session.activity.resources.getIdentifier("logo", "mipmap", session.activity.packageName)
        assertEquals(logo, notification.smallIcon.resId)
        // The file exists right after the start because the recorder shadow opens its output when
        // it prepares.
        assertTrue(File(recordsDir, "demo.mp4").exists())
    }

    @Test
    fun recordScreenWithAudioAsksForTheMicrophoneFirst() {
        startRecording("""{"fileName":"demo","audio":true}""")

        // The microphone is the only permission in the last request, and recording still starts
        // once it is granted.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(session.activity).lastRequestedPermission.requestedPermissions.single())
        assertEquals("""success {"recordStatus":0}""", status())
    }

    @Test
    fun deniedMicrophoneShowsTheSettingsToastOrThePlainOneAndNoAnswer() {
        // With the permission refused and no rationale, the Settings toast appears. With a
        // rationale, the plain denied toast appears. Neither call gets an answer or a service.
        session.grantPermission = false
        assertEquals(emptyList<String>(), session.call("recordScreen", """{"audio":true}"""))
        assertEquals(listOf("Microphone access is off. Turn it on in Settings to record audio."), session.toasts)

        shadowOf(session.activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true)
        assertEquals(emptyList<String>(), session.call("recordScreen", """{"audio":true}"""))
        assertEquals(listOf("Microphone access was denied."), session.toasts)
        assertEquals(null, session.service)
    }

    @Test
    fun missingOverlayOpensItsSettingsAndGoesOnOnlyOnceAllowed() {
        session.allowOverlay = false
        // With overlays refused, the call gets no answer and starts no service. The next call
        // below, with overlays allowed, goes on normally.
        assertEquals(emptyList<String>(), session.call("recordScreen", """{"fileName":"demo"}"""))
        assertEquals(null, session.service)
        assertFalse(Settings.canDrawOverlays(session.activity))

        session.allowOverlay = true
        startRecording()
        assertTrue(Settings.canDrawOverlays(session.activity))
        assertEquals("""success {"recordStatus":0}""", status())
    }

    @Test
    fun refusedCaptureConsentShowsTheInitToastAndAnswersAnError() {
        session.consent = false
        // A refused consent gives error 2160 and the Init toast, and leaves the status at 1.
        assertEquals(listOf("error 2160 Fail to Screen Record."), session.call("recordScreen", """{"fileName":"demo"}"""))
        assertEquals(listOf("Init MediaProjection Failed."), session.toasts)
        assertEquals("""success {"recordStatus":1}""", status())
    }

    @Test
    fun recordScreenWhileRecordingOrPausedFails() {
        startRecording()
        // A second recordScreen fails both while recording and while paused.
        assertEquals(listOf("error 2160 Fail to Screen Record."), session.call("recordScreen", "{}"))
        session.call("recordPause")
        assertEquals(listOf("error 2160 Fail to Screen Record."), session.call("recordScreen", "{}"))
    }

    @Test
    fun aNameLeavingScreenRecordsIsAnInvalidParam() {
        // "../x" would leave ScreenRecords, so it is rejected before any service starts or any
        // file is made.
        assertEquals(listOf("error 1001 Invalid parameter."), session.call("recordScreen", """{"fileName":"../x"}"""))
        assertEquals(null, session.service)
        assertFalse(File(recordsDir.parentFile, "x.mp4").exists())
    }

    @Test
    fun aRecorderThatCannotPrepareStopsTheServiceInsteadOfCrashing() {
        // The folder "missing" does not exist, so the shadow's FileOutputStream fails on prepare.
        // The call still answers success, but the service stops itself and the status is 1.
        startRecording("""{"fileName":"missing/demo"}""")
        assertEquals("""success {"recordStatus":1}""", status())
        assertEquals(null, session.service)
    }

    @Test
    fun anEmptyFileNameBecomesATimestamp() {
        startRecording("""{"fileName":""}""")
        val name = recordsDir.list()!!.single()
        // A four-digit number then five two-digit numbers, all joined by dashes, then .mp4.
        assertTrue(name, name.matches(Regex("""\d{4}-\d{2}-\d{2}-\d{2}-\d{2}-\d{2}\.mp4""")))
    }

    @Test
    fun isInternalFalseRecordsIntoTheExternalFilesDir() {
        startRecording("""{"fileName":"outside","isInternal":false}""")
        val external = File(session.activity.getExternalFilesDir(null), "ScreenRecords/outside.mp4")
        assertTrue(external.exists())
        // Some time must be recorded, or the shadow's stop throws, as in
        // aFailedStopStillEndsTheRecordingAndAnswersAnError.
        session.passTime(100)
        // org.json writes each slash as \/, so the path is escaped the same way before it is
        // compared.
        assertTrue(session.call("recordFinish").single().endsWith(""""filePath":"${external.path.replace("/", "\\/")}"}"""))
    }

    @Test
    fun pauseAndResumeMoveTheStatus() {
        startRecording()
        assertEquals(listOf("success"), session.call("recordPause"))
        assertEquals("""success {"recordStatus":2}""", status())
        assertEquals(listOf("success"), session.call("recordResume"))
        assertEquals("""success {"recordStatus":0}""", status())
    }

    @Test
    fun pauseAndResumeInTheWrongStateFail() {
        assertEquals(listOf("error 2161 Start Screen recording first. recordStatus : NOT_RECORDING."), session.call("recordPause"))
        startRecording()
        assertEquals(listOf("error 2161 Start Screen recording first. recordStatus : RECORDING."), session.call("recordResume"))
    }

    @Test
    fun recordFinishAnswersTheRecordedTimeAndPathAndCopiesToTheGallery() {
        startRecording()
        // The recorded time is 400 + 600 = 1000 ms. The 1000 ms while paused does not count,
        // because the shadow only adds time while it is running.
        session.passTime(400)
        session.call("recordPause")
        session.passTime(1000)
        session.call("recordResume")
        session.passTime(600)

        val path = File(recordsDir, "demo.mp4").path.replace("/", "\\/")
        assertEquals(listOf("""success {"recordingTime":" 1000 ms","filePath":"$path"}"""), session.call("recordFinish"))
        assertEquals("""success {"recordStatus":1}""", status())
        // The gallery holds one DCIM copy with the same bytes as the recorded file.
        assertEquals(mapOf("DCIM/demo.mp4" to File(recordsDir, "demo.mp4").readText()), galleryVideos())
    }

    @Test
    fun recordFinishWithoutSaveToGalleryLeavesTheGalleryAlone() {
        startRecording("""{"fileName":"demo","saveToGallery":false}""")
        session.passTime(100)
        assertTrue(session.call("recordFinish").single().startsWith("success"))
        assertEquals(emptyMap<String, String>(), galleryVideos())
    }

    @Test
    fun aFailedStopStillEndsTheRecordingAndAnswersAnError() {
        startRecording()
        // No time has passed, so zero ms are recorded and the shadow's stop throws. The status
        // still goes to 1 and the service is gone.
        assertEquals(listOf("error 2160 Fail to Screen Record."), session.call("recordFinish"))
        assertEquals("""success {"recordStatus":1}""", status())
        assertEquals(null, session.service)
    }

    @Test
    fun recordFinishOrCancelWhenNotRecordingFails() {
        val error = "error 2161 Start Screen recording first. recordStatus : NOT_RECORDING."
        assertEquals(listOf(error), session.call("recordFinish"))
        assertEquals(listOf(error), session.call("recordCancel"))
    }

    @Test
    fun recordCancelAnswersAtOnceAndDeletesTheRecording() {
        startRecording()
        session.passTime(500)
        // Cancel answers at once. The file is deleted and nothing reaches the gallery.
        assertEquals(listOf("success"), session.call("recordCancel"))
        assertFalse(File(recordsDir, "demo.mp4").exists())
        assertEquals("""success {"recordStatus":1}""", status())
        assertEquals(emptyMap<String, String>(), galleryVideos())
    }

    @Test
    fun destroyingTheHostWhileRecordingCancelsTheRecording() {
        startRecording()
        // The status is read while the host is alive. The host is then destroyed outside any call,
        // so settle is needed to let the cancel, the deletion and the service stop finish.
        val lastAnswers = session.call("recordStatus")
        session.activityController.pause().stop().destroy()
        session.settle()

        assertEquals(listOf("""success {"recordStatus":0}"""), lastAnswers)
        assertEquals(ScreenRecorderStatus.NOT_RECORDING, ScreenRecorderPlugin.recorderStatus)
        assertFalse(File(recordsDir, "demo.mp4").exists())
        assertEquals(null, session.service)
    }
}
