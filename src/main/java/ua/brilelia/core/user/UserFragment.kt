/*
 * Lets the user choose, preview and save an alarm sound, a stop-alarm sound and an alarm volume.
 * setupView reads the saved volume and files from prefs, sets up the seek bar, builds both sound
 * lists and wires the save button. Tapping a bundled sound plays it from assets. Tapping the
 * "custom" entry asks for audio read permission, then opens a file picker; the picked file is
 * played, and its URI is kept in the field that matches currentType until save turns it into a
 * path. One lazily created MediaPlayer is shared by every preview, and it is released on pause, on
 * error and after saving.
 */
package ua.brilelia.core.user

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.AssetFileDescriptor
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.net.toUri
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.karumi.dexter.PermissionToken

import dagger.hilt.android.AndroidEntryPoint

import java.io.File

import javax.inject.Inject

import ua.brilelia.R
import ua.brilelia.databinding.FragmentUserBinding
import ua.brilelia.utils.RealPathUtils

import ua.brilelia.base.storage.PrefsManager
import unnamed.AppStringIds
import unnamed.SoundListAdapter
import unnamed.applyFont
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding

@AndroidEntryPoint
class UserFragment : Hilt_UserFragment() {

    companion object {
        /**
         * title is mutable so that the custom entry's label can show the chosen file's name;
         * fileName is either an asset name or the CUSTOM_SOUND_FILENAME marker.
         */
        class SoundEntry(private var title: String, private val fileName: String) {
            fun getTitle() = title
            fun getFileName() = fileName
            fun setTitle(newTitle: String) {
                title = newTitle
            }
        }

        /**
         * A list position is also the adapter position and the index used when saving. Because the
         * list lives in the companion, a title changed by getSoundNames stays changed for every
         * instance of the fragment.
         */
        val alarmSounds = listOf(
            SoundEntry("Сирена повітряної тривоги (За замовчуванням)", "air.mp3"),
            SoundEntry("Шановні гості, дорога родино", "roduno.mp3"),
            SoundEntry("Запорозький марш", "cossacks.mp3"),
            SoundEntry("Боже, яке кончене!", "konchene.mp3"),
            SoundEntry("Обрати свій звук...", "custom")
        )

        /**
         * Only two entries, so setupAdapters can restore the selection as 0 or 1 from whether a
         * custom stop file is saved.
         */
        val stopSounds = listOf(
            SoundEntry("Відбій повітряної тривоги (За замовчуванням)", "stop_alarm.mp3"),
            SoundEntry("Обрати свій звук...", "custom")
        )

        /**
         * Seek bar progress 0 stands for this volume. It is public because VolumeSeekListener adds
         * it to the progress for the label.
         */
        const val MIN_VOLUME = 10
        /**
         * The seek bar max becomes 100 - 10 = 90, so progress 0..90 maps to 10..100%.
         */
        private const val MAX_VOLUME = 100
        /**
         * Each list's picker entry is found by comparing fileName with this marker, never by a
         * fixed index.
         */
        private const val CUSTOM_SOUND_FILENAME = "custom"

        /**
         * Records which list opened the picker, so the picker result updates that list.
         */
        enum class SoundType {
            ALARM, STOP_ALARM
        }

        /** Витягує ім'я файлу з URI (для content-схеми через ContentResolver) */
        fun Context.getFileName(uri: Uri): String? {
            // Non-content URIs fall back to the last path segment. For example, a stored path
            // "/storage/emulated/0/Music/a.mp3" parsed with toUri has no scheme and yields
            // "a.mp3".
            return if (uri.scheme == "content") {
                getContentFileName(uri)
            } else {
                uri.path?.let { File(it).name }
            }
        }

        /**
         * Returns null for a null cursor and also for any exception, such as an empty cursor or a
         * missing column, because runCatching absorbs it.
         */
        private fun Context.getContentFileName(uri: Uri): String? {
            return runCatching {
                contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                    cursor.moveToFirst()
                    val columnIndex = cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)
                    cursor.getString(columnIndex)
                }
            }.getOrNull()
        }
    }

    /**
     * Binds to the view that onCreateView inflates, so it can only be used while that view exists.
     */
    private val binding by viewBinding(FragmentUserBinding::bind)

    /**
     * Provides the saved volume, the alarm file marker and the custom file paths that the screen
     * shows and the save button writes.
     */
    @Inject
    lateinit var prefs: PrefsManager

    /**
     * Assigned in setupAdapters. The picker callback and the save button use it, so they depend on
     * setupView having run.
     */
    private lateinit var alarmAdapter: SoundListAdapter
    private lateinit var stopAdapter: SoundListAdapter
    /**
     * Null after destroyPlayer. play and the picker callback create it again on demand.
     */
    private var mediaPlayer: MediaPlayer? = null

    /**
     * Picked but unsaved URIs. They are cleared when a bundled sound is tapped or a picked file
     * fails, and turned into paths on save.
     */
    private var customFileAlarmUri: Uri? = null
    private var customFileStopUri: Uri? = null
    /**
     * Set just before the picker opens. The result callback treats any value other than ALARM,
     * including null, as the stop list.
     */
    private var currentType: SoundType? = null

    /**
     * Registered when the fragment is constructed, as the Activity Result API requires. The
     * granted flag goes to handleFilePermission.
     */
    private val storagePermissionRequest = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        handleFilePermission(isGranted)
    }

    /**
     * Results other than RESULT_OK, such as a cancelled picker, are ignored, so the list and the
     * stored URI stay unchanged.
     */
    private var resultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // Спроба програти файл
                try {
                    // The player can be null here after onPause or after an earlier failure.
                    if (mediaPlayer == null) {
                        initPlayer()
                    }
                    // reset returns the player to the idle state, so setDataSource is allowed even
                    // after a previous preview.
                    mediaPlayer?.reset()
                    // Previews always play at half volume, whatever volume is saved.
                    mediaPlayer?.setVolume(0.5f, 0.5f)
                    mediaPlayer?.setDataSource(
                        RealPathUtils.getRealPath(
                            requireContext(),
                            result.data!!.data!!
                        )
                    )
                    // Playback starts in the prepared listener set by initPlayer, not here.
                    mediaPlayer?.prepareAsync()

                    if (currentType == SoundType.ALARM) {
                        alarmAdapter.set(
                            getSoundNames(
                                alarmSounds,
                                result.data!!.data!!.toString()
                            )
                        )
                        // The URI is stored only after the data source was accepted, so a file
                        // that cannot be played never reaches save.
                        customFileAlarmUri = result.data!!.data!!
                    } else {
                        stopAdapter.set(
                            getSoundNames(
                                stopSounds,
                                result.data!!.data!!.toString()
                            )
                        )
                        customFileStopUri = result.data!!.data!!
                    }
                } catch (e: Exception) {
                    // On any failure, the player is dropped, selection returns to entry 0 (the
                    // default sound), and the picked URI is forgotten.
                    destroyPlayer()
                    Log.e("AlarmWorker", "Error while play()", e)
                    FirebaseCrashlytics.getInstance().recordException(e)
                    showToast("Цей файл неможливо застосувати")

                    if (currentType == SoundType.ALARM) {
                        alarmAdapter.setSelectedItem(0)
                        alarmAdapter.set(alarmSounds.map { it.getTitle() }.toMutableList())
                        customFileAlarmUri = null
                    } else {
                        stopAdapter.setSelectedItem(0)
                        stopAdapter.set(stopSounds.map { it.getTitle() }.toMutableList())
                        customFileStopUri = null
                    }
                }
            }
        }

    /**
     * Only inflates the layout. Wiring happens in onViewCreated through setupView.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstance: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstance)
        return inflater.inflate(R.layout.fragment_user, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupView()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Stops any preview when the screen leaves the foreground. The next tap creates a new player.
     */
    override fun onPause() {
        super.onPause()
        destroyPlayer()
    }

    /**
     * Does nothing when no player exists. The finally block nulls the field even if stop, reset or
     * release throws, so the next preview starts from a fresh player.
     */
    private fun destroyPlayer() {
        mediaPlayer?.run {
            try {
                if (isPlaying) stop()
                reset()
                release()
                Log.d("AlarmWorker", "Player destroyed")
            } catch (e: Exception) {
                Log.e("AlarmWorker", "Error while destroyPlayer()", e)
                FirebaseCrashlytics.getInstance().recordException(e)
            } finally {
                mediaPlayer = null
            }
        }
    }

    /**
     * Every prepareAsync on this player leads to start through the prepared listener, so callers
     * only need to prepare.
     */
    private fun initPlayer() {
        mediaPlayer = MediaPlayer().apply {
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
        }
        mediaPlayer?.setOnPreparedListener {
            mediaPlayer?.start()
        }
    }

    /**
     * On Android 13 (TIRAMISU) and later, reading audio needs READ_MEDIA_AUDIO instead of
     * READ_EXTERNAL_STORAGE.
     */
    private fun openFileChooser() {
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_AUDIO
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
        storagePermissionRequest.launch(permission)
    }

    private fun play(fileName: String) {
        try {
            // Opening the asset comes first, so a missing asset throws before the player is
            // touched and ends in destroyPlayer.
            val afd: AssetFileDescriptor = requireContext().assets.openFd(fileName)
            if (mediaPlayer == null) {
                initPlayer()
            }
            mediaPlayer?.reset()
            mediaPlayer?.setVolume(0.5f, 0.5f)
            mediaPlayer?.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            // The descriptor is closed once setDataSource has returned, because the player keeps
            // its own reference to it.
            afd.close()

            mediaPlayer?.prepareAsync()
        } catch (e: Exception) {
            destroyPlayer()
            Log.e("AlarmWorker", "Error while play()", e)
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    /**
     * Повертає назви звуків; для власного файлу додає до назви його ім'я
     */
    private fun getSoundNames(
        sounds: List<SoundEntry>,
        customAlarmFile: String?
    ): MutableList<String> {
        // customAlarmFile is either a picked content URI string or a saved path from prefs, and
        // getFileName handles both. Example: "/storage/emulated/0/Music/a.mp3" gives the title
        // "a.mp3\nОбрати свій звук...". The title is rebuilt from the name on each call, so
        // repeated calls do not stack names.
        if (customAlarmFile != null) {
            val customSounds = sounds.toMutableList()
            // Both companion lists contain exactly one entry with the marker, so customIndex is a
            // valid index.
            val customIndex = sounds.indexOfFirst { it.getFileName() == CUSTOM_SOUND_FILENAME }

            val fileName = requireContext().getFileName(customAlarmFile.toUri())
            val customName = fileName ?: "Назва файлу невідома"

            // Назва змінюється у спільному списку звуків
            customSounds[customIndex].setTitle("$customName\nОбрати свій звук...")
            return customSounds.map { it.getTitle() }.toMutableList()
        } else {
            return sounds.map { it.getTitle() }.toMutableList()
        }
    }

    /**
     * When permission is granted, the picker is limited to audio MIME types and its result goes to
     * resultLauncher. When it is denied, the dialog has no token, so only the positive button is
     * shown.
     */
    private fun handleFilePermission(isGranted: Boolean) {
        if (isGranted) {
            val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                type = "audio/*"
                action = Intent.ACTION_GET_CONTENT
            }
            resultLauncher.launch(intent)
        } else {
            showPermissionRationale(
                "Ми не маємо доступу до файлів",
                "Необхідно дозволити доступ до файлів у налаштуваннях додатку"
            )
        }
    }

    @SuppressLint("SetTextI18n")
    private fun setupView() {
        binding.run {
            // Example: a saved volume of 50 puts the seek bar at progress 40 out of 90.
            val currentVolume = prefs.alarmVolume
            volumeValue.text = "$currentVolume%"
            volumeSeekBar.max = MAX_VOLUME - MIN_VOLUME
            volumeSeekBar.progress = currentVolume - MIN_VOLUME
            volumeSeekBar.setOnSeekBarChangeListener(VolumeSeekListener(binding))

            // The adapters must exist before the save handler or the picker callback runs.
            setupAdapters()
            initPlayer()

            saveButton.setOnClickListener {
                // This is the inverse of the mapping above: progress 40 is saved as 50.
                prefs.alarmVolume = binding.volumeSeekBar.progress + MIN_VOLUME

                alarmAdapter.getSelectedItem()?.let {
                    // For the custom entry, alarmFile stores the "custom" marker, and the real
                    // path goes into customAlarmFile.
                    prefs.alarmFile = alarmSounds[it].getFileName()
                    val customIndex = alarmSounds.indexOfFirst { s -> s.getFileName() == CUSTOM_SOUND_FILENAME }
                    when (it) {
                        customIndex -> {
                            // If the custom entry is selected but nothing new was picked, the
                            // previously saved custom path is kept.
                            if (customFileAlarmUri != null)
                                prefs.customAlarmFile =
                                    RealPathUtils.getRealPath(
                                        requireContext(),
                                        customFileAlarmUri!!
                                    )
                        }
                        else -> prefs.customAlarmFile = null
                    }
                }

                // The stop list saves no file name. Only customAlarmStopFile being null or not
                // tells setupAdapters which stop entry to reselect.
                stopAdapter.getSelectedItem()?.let {
                    val customIndex = stopSounds.indexOfFirst { s -> s.getFileName() == CUSTOM_SOUND_FILENAME }
                    when (it) {
                        customIndex -> {
                            if (customFileStopUri != null)
                                prefs.customAlarmStopFile =
                                    RealPathUtils.getRealPath(
                                        requireContext(),
                                        customFileStopUri!!
                                    )
                        }
                        else -> prefs.customAlarmStopFile = null
                    }
                }

                // Saving ends any running preview.
                destroyPlayer()
                showToast("Зміни збережено!")
            }
        }
    }

    private fun setupAdapters() {
        binding.run {
            // An unknown or null alarmFile selects entry 0. A saved "custom" selects the picker
            // entry, index 4.
            val alarmIndex = alarmSounds.find { it.getFileName() == prefs.alarmFile }
                ?.let { alarmSounds.indexOf(it) } ?: 0
            alarmSoundsList.layoutManager = LinearLayoutManager(activity)
            alarmAdapter = SoundListAdapter { position ->
                when (position) {
                    // The picker entry opens the file chooser. Any other entry previews its asset
                    // and discards a pending custom URI.
                    alarmSounds.indexOfFirst { it.getFileName() == CUSTOM_SOUND_FILENAME } -> {
                        currentType = SoundType.ALARM
                        openFileChooser()
                    }
                    else -> {
                        play(alarmSounds[position].getFileName())
                        customFileAlarmUri = null
                    }
                }
            }.apply { setSelectedItem(alarmIndex) }
            // A saved custom path relabels the picker entry with its file name as soon as the
            // screen opens.
            alarmAdapter.setEntities(getSoundNames(alarmSounds, prefs.customAlarmFile))
            alarmSoundsList.adapter = alarmAdapter

            // 1 is the index of the custom entry in stopSounds.
            val stopIndex = if (prefs.customAlarmStopFile == null) 0 else 1
            stopSoundsList.layoutManager = LinearLayoutManager(activity)
            stopAdapter = SoundListAdapter { position ->
                when (position) {
                    stopSounds.indexOfFirst { it.getFileName() == CUSTOM_SOUND_FILENAME } -> {
                        currentType = SoundType.STOP_ALARM
                        openFileChooser()
                    }
                    else -> {
                        play(stopSounds[position].getFileName())
                        customFileStopUri = null
                    }
                }
            }.apply {
                setSelectedItem(stopIndex)
            }
            stopAdapter.setEntities(getSoundNames(stopSounds, prefs.customAlarmStopFile))
            stopSoundsList.adapter = stopAdapter
        }
    }

    /**
     * When a token is passed, the positive button continues the pending permission request, and
     * the negative button and dismissal cancel it. Without a token, the dialog is only
     * informative.
     */
    private fun showPermissionRationale(
        title: String, description: String, token: PermissionToken? = null
    ) {
        val fontBold = ResourcesCompat.getFont(requireActivity(), R.font.font_bold)!!
        val fontDemi = ResourcesCompat.getFont(requireActivity(), R.font.font_demi)!!
        val dialog = AlertDialog.Builder(baseActivity, R.style.AlertDialogTheme)
            .setTitle(applyFont(fontBold, title))
            .setMessage(description)
            .setOnDismissListener { token?.cancelPermissionRequest() }
            .setPositiveButton(
                applyFont(fontDemi, getString(AppStringIds.sort_location_dialog_action))
            ) { dialog, _ ->
                dialog.dismiss()
                token?.continuePermissionRequest()
            }.apply {
                // A negative button is added only when there is a request to cancel.
                if (token != null) {
                    setNegativeButton(
                        applyFont(fontDemi, getString(AppStringIds.sort_location_dialog_cancel))
                    ) { dialog, _ ->
                        dialog.dismiss()
                        token.cancelPermissionRequest()
                    }
                }
            }.create().apply {
                // Button colours are set in the show listener because the buttons exist only once
                // the dialog is shown. The neutral button is never added, so its lookup returns
                // null and is skipped.
                setOnShowListener {
                    getButton(AlertDialog.BUTTON_POSITIVE)
                        ?.setTextColor(ContextCompat.getColor(requireContext(), R.color.primary))
                    getButton(AlertDialog.BUTTON_NEUTRAL)
                        ?.setTextColor(ContextCompat.getColor(requireContext(), R.color.dark_grey))
                    getButton(AlertDialog.BUTTON_NEGATIVE)
                        ?.setTextColor(ContextCompat.getColor(requireContext(), R.color.dark_grey))
                }
            }

        dialog.show()
    }
}
