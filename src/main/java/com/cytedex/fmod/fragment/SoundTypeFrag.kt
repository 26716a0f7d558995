/*
 * Shows one list of sound clips read from a bundled JSON asset chosen by the tab's type string,
 * and plays or shares a clip from its row. onCreateView inflates the layout and finds the
 * RecyclerView. onActivityCreated runs after it, parses the asset and attaches a SoundAdapter to
 * that view. The adapter keeps the index of the playing row, and a row tap asks the parent
 * SoundFrag to refresh before RecordUtils starts the clip. The share button leads through a popup
 * and a confirmation dialog to AudioFocusService, which is given the clip's asset name.
 */
package com.cytedex.fmod.fragment

import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.cytedex.fmod.R
import com.cytedex.fmod.bean.SoundBean
import com.cytedex.fmod.dialog.AlertDialog
import com.cytedex.fmod.service.AudioFocusService
import com.cytedex.fmod.utils.IntentUtils
import com.cytedex.fmod.utils.JsonUtils
import com.cytedex.fmod.utils.PopWindowUtils
import com.cytedex.fmod.utils.RecordUtils
import com.zenvivel.umlibrary.UMPostUtils

/**
 * One tab of sound clips; type picks which bundled JSON list is shown, and soundFrag is notified
 * whenever a clip here starts playing. The type is kept in the arguments, so that a tab the
 * fragment manager recreates through the no-argument constructor shows its list again.
 */
class SoundTypeFrag(type: String,soundFrag: SoundFrag?):Fragment(){
    /**
     * Delegates with an empty type and a null parent, so soundFrag stays null and row taps skip
     * the cross-tab refresh.
     */
    constructor() : this("", null)
    init { arguments = Bundle().apply { putString("type", type) } }
    /**
     * The !! throws if the arguments lack the key; the init block stores it from the constructor's
     * non-null type.
     */
    val type: String get() = requireArguments().getString("type")!!
    var soundFrag:SoundFrag? = soundFrag
    /**
     * Rebuilt on every onActivityCreated, so clickPosition restarts at -1 whenever the activity is
     * recreated.
     */
    var mAdapter : SoundAdapter? = null
    /**
     * Set in onCreateView and read in onActivityCreated; the null-safe calls make both uses no-ops
     * if no view was created.
     */
    var mListView: RecyclerView? = null
    var mSoundBean = SoundBean()
    var mGson = Gson()
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The layout manager is attached before the adapter is assigned further down.
        mListView?.layoutManager = LinearLayoutManager(activity!!)
        // Maps each known tab label to its asset file name; any other type yields an empty string
        // instead of file contents.
        val jsonResult = when(type){
            "原氏" -> {
                JsonUtils.readJsonFromAssets(activity!!, "yuansi.json")
            }
            "小猪佩奇" -> {
                JsonUtils.readJsonFromAssets(activity!!, "peiqi.json")
            }
            "天使" -> {
                JsonUtils.readJsonFromAssets(activity!!, "tianshi.json")
            }
            "笑声" -> {
                JsonUtils.readJsonFromAssets(activity!!, "xiaosheng.json")
            }
            "李云龙" -> {
                JsonUtils.readJsonFromAssets(activity!!, "liyunlong.json")
            }
            "55开" -> {
                JsonUtils.readJsonFromAssets(activity!!, "kai55.json")
            }
            "呆妹吃鸡" -> {
                JsonUtils.readJsonFromAssets(activity!!, "chiji.json")
            }
            "pdd" -> {
                JsonUtils.readJsonFromAssets(activity!!, "ppd.json")
            }
            else -> {
                ""
            }
        }

        // Parses the asset text into a SoundBean whose sounds list becomes the adapter's data.
        mSoundBean = mGson.fromJson(jsonResult, SoundBean::class.java)
        mSoundBean?.let {
            mAdapter = SoundAdapter(it.sounds)
            mListView?.adapter = mAdapter
        }
    }
    override fun onCreateView(
        layoutInflater: LayoutInflater,
        viewGroup: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        var view = layoutInflater.inflate(R.layout.fragment_recycleview,viewGroup,false)
        mListView = view.findViewById(R.id.list_view)
        return view
    }
    inner class SoundAdapter(internal var sounds: List<SoundBean.SoundsBean>):
        RecyclerView.Adapter<ViewHolder>(){
        /**
         * Index of the row whose clip is playing, or -1 when none is; only that row is drawn
         * highlighted and animated.
         */
        var clickPosition = -1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.sound_item, parent, false)
            return ViewHolder(view)
        }

        /**
         * With clickPosition 2, row 2 gets pink text and a running animation, while rows 0, 1 and
         * 3 get white text, a stopped animation and the static icon.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.name.text = sounds[position].name

            // 播放动画
            holder.icIcon.setBackgroundResource(R.drawable.voice_list_black)
            // The cast only succeeds if voice_list_black is an animation-list drawable, which is
            // why it is set as the background first.
            var animation = holder.icIcon.background as AnimationDrawable
            if(position != clickPosition){
                holder.name.setTextColor(Color.parseColor("#ffffff"))
                animation.stop()
                // Replacing the background after stopping leaves non-playing rows with a static
                // icon instead of a frozen animation frame.
                holder.icIcon.setBackgroundResource(R.drawable.ic_beauty_free)

            }else{
               holder.name.setTextColor(Color.parseColor("#E84D97"))
                animation.start()

            }

            holder.itemLayout.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    UMPostUtils.onEvent(requireContext(), "yyb_play_click")
                    // clickPosition is set before notifyAllAdapter, so any rebinding that call
                    // triggers sees the new row; the played file is the row's name plus .mp3.
                    clickPosition = position
                    soundFrag?.notifyAllAdapter()
                    RecordUtils.get().playFromAssets(activity!!,
                        sounds[position].name + ".mp3",
                        MediaPlayer.OnCompletionListener {
                            // After playback ends, waits one second before marking the player
                            // stopped, clearing the highlight and rebinding every row, unless
                            // another clip has started meanwhile.
                            Handler().postDelayed({
                                if (it !== RecordUtils.get().mediaPlayer) return@postDelayed
                                RecordUtils.get().curPlayState = RecordUtils.PLAY_STATE.STOP
                                animation.stop()
                                clickPosition = -1
                                notifyDataSetChanged()
                            }, 1000)

                        })

                }

            })

            holder.share.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    PopWindowUtils.showShareWindow(activity!!, holder.share, object: PopWindowUtils.OnShareClick{
                        override fun onClick(share: PopWindowUtils.ShareEnum) {
                            AlertDialog(
                                requireContext(),
                                object : AlertDialog.OnClick {
                                    override fun sure() {
                                        // For a row named X the intent carries from = assets and
                                        // voice_path = X.mp3.
                                        var intent = Intent(activity!!, AudioFocusService::class.java)
                                        intent.putExtra("from", "assets")
                                        intent.putExtra("voice_path", sounds[position].name + ".mp3")
                                        when(share){
                                            PopWindowUtils.ShareEnum.WEIXIN -> {
                                                IntentUtils.startWeiXinApp(activity)
                                            }
                                            PopWindowUtils.ShareEnum.QQ ->{
                                                IntentUtils.startQQApp(activity)
                                            }
                                        }

                                        // Starts the service only after the chosen share app has
                                        // been launched, for either share choice.
                                        activity!!.startService(intent)
                                    }

                                }
                            ).show()
                        }

                    }
                    )
                }

            })
        }

        override fun getItemCount() = sounds.size
        /**
         * Only clears the index; the rows are redrawn only once the adapter is notified of a
         * change.
         */
        fun resetClickPosition(){
            clickPosition=  -1
        }

    }
    /**
     * Looks up the row's four views once per inflated item, so each bind only updates them.
     */
    inner class ViewHolder (itemView : View) : RecyclerView.ViewHolder(itemView) {
        var icIcon: ImageView = itemView.findViewById(R.id.ic_icon)
        var name: TextView = itemView.findViewById(R.id.name)
        var share: ImageView = itemView.findViewById(R.id.share)
        var itemLayout : ConstraintLayout = itemView.findViewById(R.id.sound_layout)
    }
}
