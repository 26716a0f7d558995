/*
 * Lists the recorded voice files found in the cache directory, and lets each row play, seek,
 * delete, rename or share its file. The fragment loads the file names into the shared
 * Constant.sVoiceFileList, and the adapter reads rows from it by position. Every row drives the
 * one player returned by RecordUtils.get(), and curPlayIngPosition records which row started
 * playback. onPause pauses playing audio and onResume continues it when the player state is PAUSE.
 * Deleting and renaming change the shared list in place and then redraw all rows, while updateData
 * reloads the list from disk.
 */
package com.cytedex.fmod.fragment

import android.graphics.Color
import android.graphics.PorterDuff
import android.media.MediaPlayer
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zenvivel.umlibrary.UMPostUtils
import com.cytedex.fmod.R
import com.cytedex.fmod.Constant
import com.cytedex.fmod.dialog.AlertDialog
import com.cytedex.fmod.dialog.RenameDialog
import com.cytedex.fmod.dialog.SureDialog
import com.cytedex.fmod.service.AudioFocusService
import com.cytedex.fmod.utils.FileUtils
import com.cytedex.fmod.utils.IntentUtils
import com.cytedex.fmod.utils.PopWindowUtils
import com.cytedex.fmod.utils.RecordUtils
import com.cytedex.fmod.utils.TimeUtils

class MyRecordFrag : Fragment() {

    /**
     * The adapter keeps no list of its own: it reads Constant.sVoiceFileList directly, so
     * anything that replaces or edits that list must notify this adapter afterwards.
     */
    var mVoiceAdapter: VoiceFileAdapter = VoiceFileAdapter()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.tab_blank, null)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The list is filled before the adapter is attached, so the first getItemCount call
        // already sees the loaded names.
        initData()
        view!!.findViewById<RecyclerView>(R.id.listview).run {
            layoutManager = LinearLayoutManager(activity!!)
            adapter = mVoiceAdapter
        }
    }

    /**
     * Replaces the shared list with a fresh listing and rebinds every row; curPlayIngPosition is
     * left as it is.
     */
    fun updateData() {
        initData()
        mVoiceAdapter.notifyDataSetChanged()
    }

    private fun initData() {
        val list = FileUtils.getFilesAllByPath(FileUtils.getCacheFileDirectory())
        // The listing is copied in reverse order, so [a, b, c] becomes [c, b, a]; a null or empty
        // result gives a new empty list, so the adapter never reads null.
        Constant.sVoiceFileList =
            if (list != null && list.isNotEmpty()) ArrayList(list.reversed()) else ArrayList()
    }

    override fun onPause() {
        super.onPause()
        //切换页面和退出到后台暂停播放
        if (RecordUtils.get().mediaPlayer!!.isPlaying) {
            // Only audio that is actually playing gets paused here, so onResume's PAUSE check
            // decides whether playback continues.
            RecordUtils.get().playerPause()
        }
    }

    override fun onResume() {
        super.onResume()
        // A STOP state, which the completion listener sets, is never resumed here.
        if (RecordUtils.get().curPlayState == RecordUtils.PLAY_STATE.PAUSE) {
            RecordUtils.get().playerContinue()
        }
    }

    inner class VoiceFileAdapter : RecyclerView.Adapter<ViewHolder>() {

        //当前正在播放的位置
        var curPlayIngPosition = -1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.voice_item, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int {
            return Constant.sVoiceFileList.size
        }

        /**
         * Every bind resets the bar colours, the progress and the play icon, so a recycled row
         * never keeps another row's progress or stop icon.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.seekBar.thumb.setColorFilter(Color.parseColor("#d75995"), PorterDuff.Mode.SRC_ATOP)
            holder.seekBar.progressDrawable.setColorFilter(
                Color.parseColor("#8853B0"),
                PorterDuff.Mode.SRC_ATOP
            )
            holder.seekBar.progress = 0
            holder.playImg.setImageResource(R.drawable.b_play)
            // The list holds bare file names; each full path is the cache directory plus the name.
            // The duration is divided by 1000 before formatting, so a value of 65000 is passed on
            // as 65.
            holder.fileName.text = Constant.sVoiceFileList[position]
            //得到音频文件正确的时长
            holder.playTime.text = TimeUtils.getmmssStrs(
                RecordUtils.get()
                    .getAudioFileVoiceTime(FileUtils.getCacheFileDirectory() + Constant.sVoiceFileList[position]) / 1000
            )

            //播放
            holder.playImg.setOnClickListener {
                UMPostUtils.onEvent(requireContext(), "minely_play_click")
                //准备
                if(!RecordUtils.get().mediaPlayer!!.isPlaying) {
                    // Any row may start playback while the player is idle. The stop icon appears
                    // at once, but the row index is recorded only in the prepared callback.
                    holder.playImg.setImageResource(R.drawable.b_stop)
                    RecordUtils.get().playFromFilePath(
                        activity!!,
                        FileUtils.getCacheFileDirectory() + Constant.sVoiceFileList[position],
                        MediaPlayer.OnCompletionListener {
                            // Completion resets the icon and clears the playing row. The STOP
                            // state keeps onResume from continuing this file.
                            holder.playImg.setImageResource(R.drawable.b_play)
                            RecordUtils.get().curPlayState = RecordUtils.PLAY_STATE.STOP
                            curPlayIngPosition = -1
                            // Handler() binds to the current thread's looper, so the timer cancel
                            // and the progress reset run on that thread 500 ms later.
                            Handler().postDelayed(Runnable { RecordUtils.get().countTimerCannel();holder.seekBar.progress = 0 }, 500)
                        }, MediaPlayer.OnPreparedListener {
                            //当前播放位置
                            curPlayIngPosition = position
                            //倒计时
                            RecordUtils.get().countTimer(holder.seekBar)
                        })
                }else{
                    // While audio is playing, a tap only acts on the row that started it; a tap on
                    // any other row does nothing.
                    if(position == curPlayIngPosition){
                        holder.playImg.setImageResource(R.drawable.b_play)
                        RecordUtils.get().mediaPlayer!!.pause()
                        curPlayIngPosition = -1
                        // The timer is cancelled before progress is zeroed, so the bar is not
                        // moved again afterwards.
                        RecordUtils.get().countTimerCannel();
                        holder.seekBar.progress = 0
                    }
                }
            }

            //单击seekbar
            holder.seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {}

                override fun onStartTrackingTouch(seekBar: SeekBar?) {

                }

                // Any row's bar seeks the shared player, not only the playing row's bar.
                // MediaPlayer reads the progress value as a millisecond offset.
                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    val mediaPlayer = RecordUtils.get().mediaPlayer
                    if (mediaPlayer != null) {
                        mediaPlayer.seekTo(seekBar?.progress!!)
                    }
                }
            })

            //删除
            holder.del.setOnClickListener {
                UMPostUtils.onEvent(requireContext(),"minely_delete_click")
                var dialog = SureDialog(activity!!, "确认是否删除?", object : SureDialog.OnClick {
                    override fun sure() {
                        //删除文件
                        if (FileUtils.deleteFile(FileUtils.getCacheFileDirectory() + Constant.sVoiceFileList[position])) {
                            // Playback stops only when the deleted file belongs to the row that
                            // started it; a playing row below the deleted one moves up with it.
                            if (position == curPlayIngPosition) {
                                RecordUtils.get().playerStop()
                                curPlayIngPosition = -1
                                RecordUtils.get().countTimerCannel()
                            } else if (position < curPlayIngPosition) {
                                curPlayIngPosition--
                            }
                            // The entry is removed after curPlayIngPosition has been adjusted. For
                            // example, if row 3 is playing and row 1 is deleted, the index becomes
                            // 2 and still points at the same file.
                            Constant.sVoiceFileList.removeAt(position)
                            // A full redraw rebinds every row, so each click listener captures its
                            // new position after the removal.
                            notifyDataSetChanged()
                        }
                    }
                })
                dialog.show()
            }

            //重命名
            holder.edit.setOnClickListener {
                UMPostUtils.onEvent(requireContext(),"minely_rename_click")
                var dialog = RenameDialog(
                    activity!!,
                    "重命名",
                    Constant.sVoiceFileList[position],
                    object : RenameDialog.OnClick {
                        override fun sure(value: String) {
                            // The shared player is stopped before the rename, whichever row is
                            // playing.
                            RecordUtils.get().playerStop()
                            //重命名文件
                            if (FileUtils.reNameFile(
                                    FileUtils.getCacheFileDirectory() + Constant.sVoiceFileList[position],
                                    value,
                                    requireContext()
                                )
                            ) {
                                // The list entry changes only when the rename succeeds. The new
                                // value is the whole file name, so later paths point at the
                                // renamed file.
                                Constant.sVoiceFileList[position] = value
                                notifyDataSetChanged()
                            }
                        }
                    })
                dialog.show()
            }

            //分享
            holder.share.setOnClickListener {
                UMPostUtils.onEvent(requireContext(),"minely_share_click")
                // Sharing takes three steps: a popup to choose the app, then a confirmation
                // dialog, and only after confirmation the app launch and the service start.
                PopWindowUtils.showShareWindow(activity!!, holder.share, object : PopWindowUtils.OnShareClick {
                    override fun onClick(share: PopWindowUtils.ShareEnum) {
                        val alertDialog = AlertDialog(requireContext(), object : AlertDialog.OnClick {
                            override fun sure() {
                                var intent = Intent(activity!!, AudioFocusService::class.java)
                                // The service receives the full cache path of this row's file and
                                // a "from" marker set to "cache".
                                intent.putExtra("from", "cache")
                                intent.putExtra(
                                    "voice_path",
                                    FileUtils.getCacheFileDirectory() + Constant.sVoiceFileList[position]
                                )

                                when (share) {
                                    PopWindowUtils.ShareEnum.WEIXIN -> {
                                        //打开微信
                                        IntentUtils.startWeiXinApp(activity)
                                    }
                                    PopWindowUtils.ShareEnum.QQ -> {
                                        //打开QQ
                                        IntentUtils.startQQApp(activity)
                                    }
                                }
                                // The service is started after the chosen app is launched, with
                                // the same intent for either choice.
                                activity!!.startService(intent)
                            }
                        })
                        alertDialog.show()
                    }
                })

            }

        }

    }

    /**
     * Each view lookup happens once per inflated row, and the adapter then reuses these fields on
     * every bind.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var fileName: TextView = itemView.findViewById(R.id.file_name)
        var playImg: ImageView = itemView.findViewById(R.id.img_play)
        var playTime: TextView = itemView.findViewById(R.id.file_time)
        var share: ImageView = itemView.findViewById(R.id.share)
        var edit: ImageView = itemView.findViewById(R.id.edit)
        var del: ImageView = itemView.findViewById(R.id.del)
        var seekBar: SeekBar = itemView.findViewById(R.id.seekBar)

    }
}
