/*
 * Tests the profile tab's alarm settings: volume, built-in sounds, a user-picked audio file and
 * the rationale shown when storage access is denied. Before each test, the media player shadow is
 * set so any source prepares with a 1000 ms duration, and each played file's offset is noted. The
 * app is then launched as a returning user with the profile tab selected. Choices reach prefs only
 * when save is tapped.
 */
package ua.brilelia.core.user

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import java.io.IOException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import stubs.firebase.StubBackend
import ua.brilelia.Host
import ua.brilelia.Host.app
import ua.brilelia.Host.idle
import ua.brilelia.R
import unnamed.SoundListAdapter

@RunWith(RobolectricTestRunner::class)
class UserFragmentTest {
    private lateinit var main: FragmentActivity
    /**
     * Offsets seen by the file-descriptor transform, in order; the last one shows which asset
     * played most recently.
     */
    private val playedOffsets = mutableListOf<Long>()
    /**
     * A 16-byte file in the cache directory, written on first use, that the picker result points
     * at.
     */
    private val pickedFile by lazy { File(app.cacheDir, "my_siren.mp3").apply { writeBytes(ByteArray(16)) } }

    @Before
    fun openProfileTab() {
        // The device's media player: every source plays, asset offsets are noted.
        DataSource.setFileDescriptorTransform { _, offset -> playedOffsets += offset; "fd@$offset" }
        // MediaInfo(1000, 0) gives a 1000 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        app.prefs.isNewUser = false
        Host.launch()
        main = Host.next() as FragmentActivity
        showTab(R.id.navigation_profile)
    }

    @After
    fun resetBackend() = StubBackend.reset()

    private fun showTab(id: Int) {
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = id
        idle()
    }

    private fun list(id: Int) = main.findViewById<RecyclerView>(id)
    private fun adapter(id: Int) = list(id).adapter as SoundListAdapter
    private fun row(id: Int, position: Int) = list(id).getChildAt(position)
    /**
     * Idles after the click, so work posted by the click handler runs before the assertions.
     */
    private fun tap(id: Int, position: Int) = row(id, position).performClick().also { idle() }
    private fun save() = main.findViewById<TextView>(R.id.saveButton).performClick().also { idle() }

    /**
     * Seek progress 40 is shown and saved as 50. Row 1 plays roduno.mp3, which the last noted
     * offset confirms. After leaving the tab and coming back, the tab shows the saved volume and
     * row 1 is selected.
     */
    @Test
    fun volumeAndBuiltInSoundAreSavedAndShownAgain() {
        main.findViewById<SeekBar>(R.id.seek).progress = 40
        assertEquals("50%", main.findViewById<TextView>(R.id.volumeValue).text.toString())
        tap(R.id.soundRecycler, 1)
        assertEquals(app.assets.openFd("roduno.mp3").startOffset, playedOffsets.last())
        save()
        assertEquals("Зміни збережено!", ShadowToast.getTextOfLatestToast())
        assertEquals(50, app.prefs.alarmVolume)
        assertEquals("roduno.mp3", app.prefs.alarmFile)

        showTab(R.id.navigation_home)
        showTab(R.id.navigation_profile)
        assertEquals("50%", main.findViewById<TextView>(R.id.volumeValue).text.toString())
        assertEquals(1, adapter(R.id.soundRecycler).getSelectedItem())
    }

    private fun pickOwnSound(): Intent {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        tap(R.id.soundRecycler, 4)
        val picker = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals("audio/*", picker.type)
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pickedFile)))
        idle()
        return picker
    }

    @Test
    fun anOwnSoundShowsItsNameAndIsSaved() {
        pickOwnSound()
        val title = row(R.id.soundRecycler, 4).findViewById<TextView>(R.id.title).text.toString()
        // The row joins the picked file's name and its label with a newline.
        assertEquals("my_siren.mp3\nОбрати свій звук...", title)
        save()
        // alarmFile holds "custom", while the picked file's path is kept in customAlarmFile.
        assertEquals("custom", app.prefs.alarmFile)
        assertEquals(pickedFile.absolutePath, app.prefs.customAlarmFile)
    }

    @Test
    fun aFileThatCannotPlayPutsTheListBackOnItsFirstRow() {
        // Makes pickedFile's data source throw IOException, so the picked sound cannot play; a
        // toast follows and row 0 becomes selected.
        ShadowMediaPlayer.addException(DataSource.toDataSource(pickedFile.absolutePath), IOException("unsupported"))
        pickOwnSound()
        assertEquals("Цей файл неможливо застосувати", ShadowToast.getTextOfLatestToast())
        assertEquals(0, adapter(R.id.soundRecycler).getSelectedItem())
    }

    /**
     * Without the grant, row 4 requests READ_MEDIA_AUDIO. A denied result then shows an
     * AlertDialog that asks for access in the app settings.
     */
    @Test
    fun aDeniedPermissionShowsTheRationale() {
        tap(R.id.soundRecycler, 4)
        val request = shadowOf(main).lastRequestedPermission
        assertTrue(Manifest.permission.READ_MEDIA_AUDIO in request.requestedPermissions)
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertEquals("Необхідно дозволити доступ до файлів у налаштуваннях додатку",
            dialog.findViewById<TextView>(android.R.id.message).text.toString())
    }
}
