package ua.brilelia.core.user

import android.widget.SeekBar
import ua.brilelia.databinding.FragmentUserBinding

/**
 * Adds the same 10 that the fragment adds as MIN_VOLUME when saving; the two must stay equal.
 */
class VolumeSeekListener(
    private val binding: FragmentUserBinding
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Повзунок відлічується від мінімальної гучності 10%
        binding.volumeValue.text = "${progress + 10}%"
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {

    }
}
