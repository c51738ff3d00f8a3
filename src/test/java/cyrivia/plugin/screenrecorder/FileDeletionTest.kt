/*
 * Checks deleteFile and deleteAllFile through a HostSession: which paths deleteFile removes, its
 * answer when no paths are given, that it does nothing during a recording, and which folder
 * deleteAllFile removes. The recorder status is set on the class, not on a plugin instance, so
 * each test resets it first or a recording left from another test would carry over.
 */
package cyrivia.plugin.screenrecorder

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

@RunWith(RobolectricTestRunner::class)
class FileDeletionTest {
    private lateinit var session: HostSession
    private lateinit var internalDir: File
    private lateinit var externalDir: File

    @Before
    fun setUp() {
        ScreenRecorderPlugin.recorderStatus = ScreenRecorderStatus.NOT_RECORDING
        session = HostSession()
        // The two ScreenRecords folders that deletion works on: one under the app's data dir and
        // one under its external files dir.
        internalDir = File(session.activity.applicationInfo.dataDir, "ScreenRecords").apply { mkdirs() }
        externalDir = File(session.activity.getExternalFilesDir(null), "ScreenRecords").apply { mkdirs() }
    }

    private fun file(dir: File, name: String) = File(dir, name).apply { writeText(name) }

    @Test
    fun deleteFileDeletesInsideScreenRecordsOnly() {
        val inside = file(internalDir, "a.mp4")
        val external = file(externalDir, "b.mp4")
        // c.mp4 sits in the data dir itself, one level above ScreenRecords, so it must survive.
        val outside = file(internalDir.parentFile!!, "c.mp4")
        // Its path starts with internalDir's path followed by "2"; because it survives, the test
        // shows the check is on the whole folder, not on a text prefix.
        val sibling = file(File(internalDir.path + "2").apply { mkdirs() }, "d.mp4")
        val paths = listOf(inside, external, outside, sibling).joinToString(",") { "\"${it.path}\"" }

        // A single plain success comes back even though two of the four paths are left untouched.
        assertEquals(listOf("success"), session.call("deleteFile", """{"deleteFilePath":[$paths]}"""))
        assertFalse(inside.exists())
        assertFalse(external.exists())
        assertTrue(outside.exists())
        assertTrue(sibling.exists())
    }

    @Test
    fun deleteFileWithoutPathsIsAnInvalidParam() {
        assertEquals(listOf("error 1001 Invalid parameter."), session.call("deleteFile", "{}"))
    }

    @Test
    fun deleteFileWhileRecordingDoesNothing() {
        val inside = file(internalDir, "a.mp4")
        assertEquals(listOf("success"), session.call("recordScreen", """{"fileName":"demo"}"""))
        // During a recording deleteFile sends no answer at all and leaves the file in place.
        assertEquals(emptyList<String>(), session.call("deleteFile", """{"deleteFilePath":["${inside.path}"]}"""))
        assertTrue(inside.exists())
    }

    @Test
    fun deleteAllFileEmptiesTheInternalDirByDefaultAndTheExternalOnRequest() {
        file(internalDir, "a.mp4")
        file(externalDir, "b.mp4")

        // Without isInternal only the internal folder goes, and it is removed as a whole rather
        // than just emptied.
        assertEquals(listOf("success"), session.call("deleteAllFile", "{}"))
        assertFalse(internalDir.exists())
        assertTrue(File(externalDir, "b.mp4").exists())

        assertEquals(listOf("success"), session.call("deleteAllFile", """{"isInternal":false}"""))
        assertFalse(externalDir.exists())
    }
}
