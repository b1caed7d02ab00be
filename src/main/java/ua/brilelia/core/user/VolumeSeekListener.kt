package ua.brilelia.core.user

import android.widget.SeekBar
import ua.brilelia.databinding.FragmentUserBinding

/** Shows the volume that the fragment saves: the progress plus MIN_VOLUME. */
class VolumeSeekListener(
    private val binding: FragmentUserBinding
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Повзунок відлічується від мінімальної гучності 10%
        binding.volumeValue.text = "${progress + UserFragment.MIN_VOLUME}%"
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {

    }
}
