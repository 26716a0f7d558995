/*
 * Drives a recording screen. One button steps a recorder and player through four states. A confirm
 * button ends the take and opens a paged panel of voice effects, tapping an effect previews the
 * take through VoiceTools, and a save button writes the chosen effect to a new file.
 * changeRecordStatus keeps mCurRecordStatus, the button image, the wave view and the timer text in
 * step. mCurVoicePath is filled by the recorder's onFileSaveSuccess callback and read by playback,
 * preview, delete and save; a one-second Rx interval in mSubscribe drives the timer, and deletes
 * and saves are announced through a local broadcast.
 */
package com.cytedex.fmod.fragment

import com.orhanobut.logger.Logger

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import com.bumptech.glide.Glide
import com.zenvivel.umlibrary.UMPostUtils
import com.cytedex.fmod.App
import com.cytedex.fmod.R
import com.cytedex.fmod.Constant
import com.cytedex.fmod.adapter.VoiceVPAdapter
import com.cytedex.fmod.changevoice.VoiceTools
import com.cytedex.fmod.dialog.SureDialog
import com.cytedex.fmod.utils.FileUtils
import com.cytedex.fmod.utils.RecordUtils
import com.cytedex.fmod.utils.ScreenUtils
import com.cytedex.fmod.utils.TimeUtils
import com.cytedex.fmod.view.WaveView
import com.tools.permissions.library.DOPermissions

import tech.oom.idealrecorder.StatusListener

import java.util.concurrent.TimeUnit

/**
 * Implements the permission callbacks so DOPermissions can hand back the result of the request
 * made from the record button.
 */
class RecordFrag :  Fragment(),DOPermissions.DOPermissionsCallbacks {

    /**
     * Storage and microphone permissions; all three must be held before the record button does
     * anything beyond reporting its click event.
     */
    private val permissions = arrayOf(
        "android.permission.READ_EXTERNAL_STORAGE",
        "android.permission.WRITE_EXTERNAL_STORAGE",
        "android.permission.RECORD_AUDIO",
    )
    private var mTimeTxt: TextView?=null
    private var mWaveView: WaveView?=null
    private var mRecordBtn: ImageView?=null
    private var mOkBtn: ImageView?=null
    private var mEditBtnLayout: LinearLayout?=null
    /**
     * State of the record button, read on every tap to choose the next step; in this class it is
     * written only by changeRecordStatus.
     */
    var mCurRecordStatus= RecordEnum.NOTHING
    /**
     * Path of the latest recording, set when the recorder reports the file saved; while it is
     * empty there is nothing to replay or delete, and it is cleared again after delete, retry and
     * save.
     */
    private var mCurVoicePath=""
    /**
     * Effect number of the last preview, passed to VoiceTools.changeVoice on save; retry sets it
     * to 0 and a finished save to -1, which makes the save button refuse until another effect is
     * tapped.
     */
    private var mCurVoiceMode=0
    /**
     * Index of the panel page in view, updated on page change; an adapter hides its selection
     * frame whenever its own page index differs from it.
     */
    var mCurVoicePageIndex=0
    /**
     * Label of the last previewed effect, appended to the saved file's name.
     */
    private var mCurVoiceName="原声"
    private var mVoicePager:ViewPager?=null

    var mVoicePopupWindow: PopupWindow?=null

    /**
     * Adapters of the first three panel pages, kept in fields so a tap on any page can refresh the
     * selection on all of them.
     */
    var mVoiceAdapter:VoiceAdapter?=null
    var mVoiceAdapter1:VoiceAdapter?=null
    var mVoiceAdapter2:VoiceAdapter?=null
    /**
     * Three page dots of the effect panel, switched by changePagePoint.
     */
    private var mPage1:ImageView?=null
    private var mPage2:ImageView?=null
    private var mPage3:ImageView?=null


    /**
     * True while a preview runs on its worker thread; retry, save, a new preview and leaving the
     * screen check it to stop the sound with VoiceTools.voiceStop.
     */
    private var isVoiceChangePlaying=false
    /**
     * Created with the view; used only to delay effect previews, so that all pending ones can be
     * cancelled together.
     */
    var mHandler: Handler?=null
    private var mRetryRecord: Button?=null
    /**
     * Recorded milliseconds, read and reset to zero when recording stops.
     */
    private var currentMilliseconds = 0L;
    private var mSaveBtn:Button?=null;
    private var mDelBtn:ImageView?=null;
    private var mLoading:ProgressBar?=null;
    private var mTitle:TextView?=null;
    /**
     * Whole seconds of the last take, taken from currentMilliseconds when recording stops.
     */
    private var seconds=0;
    /**
     * Subscription of the one-second screen timer started by countTimer and disposed by the stop
     * paths.
     */
    var mSubscribe: Disposable?=null;
    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Views are looked up once here; every later access goes through the nullable fields with
        // safe calls.
        val view=inflater.inflate(R.layout.fragment_record,null)
        mTimeTxt=view.findViewById(R.id.mTimeTxt)
        mWaveView=view.findViewById(R.id.wv)
        mRecordBtn=view.findViewById(R.id.mRecordBtn)
        mOkBtn=view.findViewById(R.id.mOkBtn)
        mRetryRecord=view.findViewById(R.id.mRetryRecord)
        mEditBtnLayout=view.findViewById(R.id.mEditBtnLayout)
        mTitle=view.findViewById(R.id.mTitle)
        mDelBtn=view.findViewById(R.id.mDelBtn)
        mSaveBtn=view.findViewById(R.id.mSaveBtn)
        mLoading=view.findViewById(R.id.loading)
        // Handler() binds to the looper of the calling thread, here the main thread.
        mHandler= Handler()
        // Record button: after the permission check any playback is stopped, then the state
        // decides: NOTHING starts recording, RECORD stops it, PLAY stops playback and its timer,
        // and PAUSE replays the saved file.
        mRecordBtn?.setOnClickListener {
            UMPostUtils.onEvent(requireContext(),"ly_page_record_click")
            // Without the permissions it asks for them with request code 11 and returns; the user
            // has to tap again after granting, as the grant callback does nothing.
            if (!DOPermissions.get().hasPermission(requireContext(),*permissions)){
                DOPermissions.get().request(this,"录音功能需要录音及存储权限!",11,*permissions)
                return@setOnClickListener
            }
            RecordUtils.get().stopPlay()
            Logger.d("mCurRecordStatus:$mCurRecordStatus")
            when(mCurRecordStatus){
                RecordEnum.NOTHING->{
                    // The state is set to RECORD before startRecord; onStartRecording sets it once
                    // more and starts the timer.
                    changeRecordStatus(RecordEnum.RECORD)
                    RecordUtils.get().startRecord(statusListener)
                }

                RecordEnum.RECORD->{
                    // Stopping leads to onStopRecording, which settles on PAUSE or, after a
                    // recorder error, on NOTHING.
                    changeRecordStatus(RecordEnum.PAUSE)
                    RecordUtils.get().stopRecord()
                }

                RecordEnum.PLAY->{
                    RecordUtils.get().stopPlay()
                    mSubscribe?.dispose()
                    changeRecordStatus(RecordEnum.PAUSE)
                }

                RecordEnum.PAUSE->{
                    // Replays only once the recorder has reported a saved file; before that a tap
                    // in PAUSE does nothing.
                    if (!TextUtils.isEmpty(mCurVoicePath)){
                        changeRecordStatus(RecordEnum.PLAY)
                        // The timer starts from zero together with playback, and stopPlay clears
                        // any player still running before the new one is started.
                        countTimer()
                        RecordUtils.get().stopPlay()
                        RecordUtils.get()
                            .playFromFilePath(
                                activity!!,
                                mCurVoicePath,
                                object : MediaPlayer.OnCompletionListener {
                                    // On natural end the timer is stopped, the player state is
                                    // marked STOP and the button returns to PAUSE, so the next tap
                                    // replays from the start.
                                    override fun onCompletion(mp: MediaPlayer?) {
                                        mSubscribe?.dispose()
                                        RecordUtils.get()
                                            .curPlayState = RecordUtils.PLAY_STATE.STOP
                                        changeRecordStatus(RecordEnum.PAUSE)
                                    }
                                },
                                null
                            )
                    }
                }
            }
        }
        // Confirm button: ends recording and playback, resets the timer, swaps the wave view for
        // the edit buttons and title, and opens the effect panel.
        mOkBtn?.setOnClickListener {
            UMPostUtils.onEvent(requireContext(),"ly_page_confirm_click")

            // Refused only when no file is saved and no recording is running; confirming during
            // recording stops it here, and the path then arrives later through onFileSaveSuccess.
            if (TextUtils.isEmpty(mCurVoicePath) && !RecordUtils.get().isRecordIng){
                Toast.makeText(activity!!,"请先尝试录一段语音试试!",Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }

            mEditBtnLayout?.visibility= View.VISIBLE
            mWaveView?.visibility= View.GONE
            mTitle?.visibility= View.VISIBLE
            mTimeTxt?.text="00:00:00"
            mSubscribe?.dispose()
            RecordUtils.get().stopRecord()
            changeRecordStatus(RecordEnum.NOTHING)
            RecordUtils.get().stopPlay()


            showPopWindow()

        }
        // Retry: stops a running preview and the timer, deletes the current file, clears path and
        // effect, and puts back the recording layout with the panel closed.
        mRetryRecord?.setOnClickListener {
            UMPostUtils.onEvent(requireContext(),"yxbj_record_again_click")
            if (isVoiceChangePlaying){
                VoiceTools.voiceStop()
            }
            stopCountTimer()
            FileUtils.deleteFile(mCurVoicePath)
            mCurVoicePath=""
            mCurVoiceMode=0
            mEditBtnLayout?.visibility= View.GONE
            mWaveView?.visibility= View.VISIBLE
            mTitle?.visibility= View.GONE
            changeRecordStatus(RecordEnum.NOTHING)
            mVoicePopupWindow?.dismiss()
        }

        // Asks for confirmation first, and does nothing at all when no file is saved.
        mDelBtn?.setOnClickListener {
            UMPostUtils.onEvent(requireContext(),"ly_page_delete_click")
            if (TextUtils.isEmpty(mCurVoicePath)) return@setOnClickListener
            SureDialog(activity!!,"确认是否删除？",object : SureDialog.OnClick {
                override fun sure() {
                    RecordUtils.get().stopRecord()
                    RecordUtils.get().stopPlay()
                    // The file is deleted one second after recording and playback are stopped, even
                    // if the screen has been left by then. If the delete fails, the path and state
                    // are kept so the user can retry.
                    Handler().postDelayed({
                        if (FileUtils.deleteFile(mCurVoicePath)){
                            sendUpdateFilesBroadcast("del")
                            Logger.d("删除文件："+mCurVoicePath)
                            Toast.makeText(App.getInstance()!!,"删除成功!",Toast.LENGTH_LONG).show()
                            changeRecordStatus(RecordEnum.NOTHING)
                            mCurVoicePath=""

                        }else{
                            Toast.makeText(App.getInstance()!!,"删除失败!",Toast.LENGTH_LONG).show()
                        }
                    },1000)
                }
            }).show()
        }

        // Save refuses while mCurVoiceMode is -1; otherwise it stops the timer and any preview and
        // renders the chosen effect to a new file in the background.
        mSaveBtn?.setOnClickListener {
            UMPostUtils.onEvent(requireContext(),"yxbj_record_save_click")
            if (mCurVoiceMode==-1){
                Toast.makeText(activity!!,"请先选择一个音效",Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }

            stopCountTimer()
            if (isVoiceChangePlaying){
                VoiceTools.voiceStop()
            }
            saveVoiceChange()
        }
        return view
    }

    /**
     * Recorder callbacks. They update the views directly.
     */
    private val statusListener =object : StatusListener() {
        // Volume reports are ignored; the wave is drawn from the raw samples instead.
        override fun onVoiceVolume(volume: Int) {}
        // Set by onRecordError and consumed by the next onStopRecording to pick NOTHING over
        // PAUSE.
        var isRecordError = false
        override fun onRecordData(data: ShortArray?, length: Int) {
            // Only every 200th sample reaches the wave view; a buffer of 1000 samples adds the
            // values at 0, 200, 400, 600 and 800.
            for (i in 0 until length step 200) {
                mWaveView?.addData(data!![i])
            }
        }

        override fun onRecordError(code: Int, errorMsg: String?) {
            isRecordError = true
        }

        // Restarts the screen timer from 00:00:00 each time recording begins.
        override fun onStartRecording() {
            changeRecordStatus(RecordEnum.RECORD)
            countTimer()
        }

        override fun onStopRecording() {
            // Integer division drops the remainder, so 4500 ms gives 4 seconds; the counter is
            // then reset for the next take.
            seconds=(currentMilliseconds/1000).toInt()
            currentMilliseconds = 0L
            mSubscribe?.dispose()
            // After an error the recorder is stopped again and the button returns to NOTHING, so
            // the next tap starts a new recording instead of replaying.
            if (isRecordError) {
                isRecordError = false
                changeRecordStatus(RecordEnum.NOTHING)
                RecordUtils.get().stopRecord()
            } else {
                changeRecordStatus(RecordEnum.PAUSE)
            }
        }

        override fun onFileSaveFailed(error: String?) {
            Toast.makeText(activity,"文件保存失败",Toast.LENGTH_SHORT).show()
        }

        // An empty reported path keeps the previous value; the reported path is logged either way.
        override fun onFileSaveSuccess(fileUri: String?) {
            if (!TextUtils.isEmpty(fileUri))
            mCurVoicePath=fileUri.toString()
            Logger.d("文件保存成功,路径是$fileUri")
        }
    }

    /**
     * Emits 0, 1, 2 and so on once a second, the first at once, and shows each count on the main
     * thread as formatted by TimeUtils.getHHmmssStrs; the subscription is stored in mSubscribe for
     * the stop paths to dispose.
     */
    internal fun countTimer(){
        mSubscribe=  Observable.interval(0, 1000, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { aLong -> mTimeTxt?.text=TimeUtils.getHHmmssStrs(aLong) }
    }

    /**
     * Posts to the UI thread because it is also called from the preview worker thread; with no
     * activity attached it does nothing.
     */
    internal fun stopCountTimer(){
        activity?.runOnUiThread(Runnable{
            mTimeTxt?.text="00:00:00"
            mSubscribe?.dispose()
        })
    }

    /**
     * Each state stores itself in mCurRecordStatus and sets its button image; NOTHING also marks
     * the player stopped, clears the timer text, disposes the timer and hides the wave view, while
     * RECORD and PAUSE show it.
     */
    fun changeRecordStatus(status: RecordEnum){
        when(status){
            RecordEnum.NOTHING->{
                mCurRecordStatus=RecordEnum.NOTHING
                RecordUtils.get().curPlayState = RecordUtils.PLAY_STATE.STOP
                mTimeTxt?.text="00:00:00"
                mSubscribe?.dispose()
                mWaveView?.visibility= View.INVISIBLE
                mRecordBtn?.setImageResource(R.drawable.btn_rec01)
            }

            RecordEnum.RECORD->{
                mCurRecordStatus=RecordEnum.RECORD
                mWaveView?.visibility= View.VISIBLE
                mRecordBtn?.setImageResource(R.drawable.btn_rec02)
            }

            RecordEnum.PLAY->{
                mCurRecordStatus=RecordEnum.PLAY
                mRecordBtn?.setImageResource(R.drawable.btn_rec02)
            }

            RecordEnum.PAUSE->{
                mCurRecordStatus=RecordEnum.PAUSE
                mWaveView?.visibility= View.VISIBLE
                mRecordBtn?.setImageResource(R.drawable.btn_rec03)
            }
        }
        Logger.d("mCurRecordStatus:$mCurRecordStatus")
    }

    /**
     * Leaving the screen ends the timer, the recording, the playback, a preview and the effect
     * panel.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        mSubscribe?.dispose()
        RecordUtils.get().stopRecord()
        RecordUtils.get().stopPlay()
        if (isVoiceChangePlaying) {
            VoiceTools.voiceStop()
        }
        mVoicePopupWindow?.dismiss()
    }

    /**
     * States of the record button; RECORD and PLAY share one button image.
     */
    enum class RecordEnum{
        RECORD, PLAY, PAUSE,NOTHING
    }


    /**
     * Both results are left empty, so neither a grant nor a denial starts anything by itself.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {

    }

    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {

    }

    /**
     * Hands the system result on to DOPermissions together with this fragment.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        DOPermissions.get().onRequestPermissionsResult(this,requestCode,permissions,grantResults)
    }

    /**
     * Sent through a local broadcast only, with type "del" or "save", also after the screen has been
     * left.
     */
    fun sendUpdateFilesBroadcast(type:String) {
        // Receivers match on Constant.ACTION_SAVE_VOICE and read the change from the "type" extra.
        val intent = Intent().apply {
            action = Constant.ACTION_SAVE_VOICE
            putExtra("type",type)
        }
        // Built on the application instance rather than the fragment, so no attached activity is
        // needed.
        LocalBroadcastManager.getInstance(App.getInstance()!!).sendBroadcast(intent)
    }


    /**
     * Opens the effect panel: a popup 270 dp high at the bottom of the screen, holding a ViewPager
     * whose pages are 4-column grids of up to 8 effects; page changes move the dots and
     * mCurVoicePageIndex.
     */
    fun showPopWindow() {
        val layoutInflater = activity?.layoutInflater
        var customView:View?=null
        if (layoutInflater != null) {
            customView= layoutInflater.inflate(R.layout.layout_popupwindow,null)
        }
        mVoicePopupWindow = PopupWindow(customView, ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.dip2px(getActivity(),
            270f))
        mVoicePager = customView?.findViewById(R.id.mVoicePager)
        mPage1 = customView?.findViewById(R.id.mPage1)
        mPage2 = customView?.findViewById(R.id.mPage2)
        mPage3 = customView?.findViewById(R.id.mPage3)
        mVoicePopupWindow?.isFocusable = true
        mVoicePopupWindow?.isOutsideTouchable = false
        mVoicePopupWindow?.isFocusable = false
        mVoicePopupWindow?.setBackgroundDrawable(ColorDrawable(0xB0000000.toInt()))
        // Shown in the record button's window with bottom gravity and no offset.
        mVoicePopupWindow?.showAtLocation(mRecordBtn, Gravity.BOTTOM, 0, 0)
        val recycleList=ArrayList<RecyclerView>()
        val pages=Constant.voices_names.size%8+1
        // one grid page of up to 8 effects per index
        for (i in 0..pages){
            val perPageItemList=ArrayList<String>()
            val perPageIconList=ArrayList<Int>()
            // Slices names and icons eight at a time: page 1 takes indices 8 to 15 and keeps only
            // those below the list size, so a trailing page may hold fewer entries or none.
            for (j in i*8..i*8+7){
                if (j<Constant.voices_names.size){
                    perPageItemList.add(Constant.voices_names[j])
                    perPageIconList.add(Constant.voices_icons[j])
                }
                if (j==i*8+7) break
            }
            val recyclerView=RecyclerView(activity!!)
            recyclerView.layoutManager=GridLayoutManager(activity!!, 4)
            // Pages 0 to 2 store their adapter in their own field so a tap can refresh all three.
            when (i) {
                0 -> {
                    mVoiceAdapter = VoiceAdapter(perPageItemList, perPageIconList, i)
                    recyclerView.adapter = mVoiceAdapter
                }
                1 -> {
                    mVoiceAdapter1 = VoiceAdapter(perPageItemList, perPageIconList, i)
                    recyclerView.adapter = mVoiceAdapter1
                }
                2 -> {
                    mVoiceAdapter2 = VoiceAdapter(perPageItemList, perPageIconList, i)
                    recyclerView.adapter = mVoiceAdapter2
                }
                else -> {

                }
            }
            recycleList.add(recyclerView)
            if (i==pages) break
        }

        // The pager adapter and listener are attached on a later main-thread pass, not straight
        // away.
        mVoicePager?.post {
            mVoicePager?.adapter= VoiceVPAdapter(recycleList)
            mVoicePager?.addOnPageChangeListener(object :ViewPager.OnPageChangeListener{
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                }

                override fun onPageSelected(position: Int) {
                    // Pager positions start at 0 and the dots at 1, so position 2 lights the third
                    // dot.
                    changePagePoint(position+1)
                    mCurVoicePageIndex=position
                }

                override fun onPageScrollStateChanged(state: Int) {

                }

            })
        }
    }

    /**
     * Lights one of three dots for idx 1 to 3; any other value leaves all dots as they are.
     */
    fun changePagePoint(idx:Int){
        when(idx){
            1->{
                mPage1?.setImageResource(R.drawable.icon_point02)
                mPage2?.setImageResource(R.drawable.icon_point01)
                mPage3?.setImageResource(R.drawable.icon_point01)
            }

            2->{
                mPage1?.setImageResource(R.drawable.icon_point01)
                mPage2?.setImageResource(R.drawable.icon_point02)
                mPage3?.setImageResource(R.drawable.icon_point01)
            }
            3->{
                mPage1?.setImageResource(R.drawable.icon_point01)
                mPage2?.setImageResource(R.drawable.icon_point01)
                mPage3?.setImageResource(R.drawable.icon_point02)
            }

        }
    }

    /**
     * Renders the recording with the chosen effect on an AsyncTask: the spinner shows first,
     * VoiceTools.changeVoice writes the file in the background, and the main-thread finish resets
     * the screen, clears path and effect, and sends the "save" broadcast.
     */
    private fun saveVoiceChange(){
        try {
            object :AsyncTask<String,String,String>(){
                override fun onPreExecute() {
                    super.onPreExecute()
                    mLoading?.visibility=View.VISIBLE
                }
                override fun doInBackground(vararg params: String?): String {
                    // The output name is the source path without ".mp3", then "_", the effect
                    // label and ".wav"; a/b.mp3 with label X becomes a/b_X.wav.
                    VoiceTools.changeVoice(mCurVoicePath,mCurVoiceMode,true,mCurVoicePath.replace(".mp3","")+"_"+mCurVoiceName+".wav")
                    return ""
                }
                override fun onPostExecute(result: String?) {
                    super.onPostExecute(result)
                    mLoading?.visibility=View.GONE
                    mEditBtnLayout?.visibility=View.GONE
                    changeRecordStatus(RecordEnum.NOTHING)
                    mVoicePopupWindow?.dismiss()
                    Toast.makeText(App.getInstance()!!,"保存成功!",Toast.LENGTH_LONG).show()
                    mCurVoiceMode=-1
                    mCurVoicePath=""
                    sendUpdateFilesBroadcast("save")
                }
            }.execute()
        }catch (e:Exception){

        }
    }


    /**
     * One page of the effect grid; index is the page it shows, and selectPostion marks the tapped
     * item on this page only.
     */
    inner class VoiceAdapter(voices: ArrayList<String>, icons: ArrayList<Int>, private val index: Int) : RecyclerView.Adapter<ViewHolder>() {
        var list = voices
        private var iconList = icons
        var selectPostion=-1
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // voice effect item layout
            val view=LayoutInflater.from(parent.context).inflate(R.layout.item_voice_effect,parent,false)
            return ViewHolder(view)
        }
        override fun getItemCount(): Int {
            return list.size
        }
        /**
         * The frame shows only on the tapped position and only while this page is in view, so a
         * selection left on another page stays hidden after the refresh.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.voiceName?.text=list[position]
            // Icons are loaded through Glide from the resource ids in iconList.
            Glide.with(activity!!).asDrawable().load(iconList[position]).into(holder.voiceIcon)
            if (position==selectPostion){
                holder.selectBg.visibility=View.VISIBLE
            }else{
                holder.selectBg.visibility=View.GONE
            }

            if (mCurVoicePageIndex!=index){
                holder.selectBg.visibility=View.GONE
            }

            holder.voiceLayout?.setOnClickListener{
                UMPostUtils.onEvent(requireContext(),"yxbj_infect_click")
                Log.v("fmod_demo","isVoiceChangePlaying:$isVoiceChangePlaying")
                // A running preview is stopped first; isVoiceChangePlaying itself is cleared only
                // by that preview's worker thread once its changeVoice call returns.
                if (isVoiceChangePlaying) {
                    VoiceTools.voiceStop()
                    stopCountTimer()
                }
                // Waits 200 ms after a running preview is stopped before the next one starts; a
                // tap within those 200 ms replaces the one still waiting.
                mHandler?.removeCallbacksAndMessages(null)
                mHandler?.postDelayed(object : Runnable{
                    override fun run() {
                        // Marks the tapped item, then refreshes all three page adapters so that
                        // only this item keeps its frame.
                        holder.selectBg.visibility=View.VISIBLE
                        selectPostion=position
                        mVoiceAdapter?.notifyDataSetChanged()
                        mVoiceAdapter1?.notifyDataSetChanged()
                        mVoiceAdapter2?.notifyDataSetChanged()
                        countTimer()
                        // The preview runs on its own thread and blocks there in changeVoice,
                        // called with false and no output path unlike save; when it returns the
                        // thread stops the timer and clears the flag.
                        Thread(object :Runnable{
                            override fun run() {
                                // Each listed label maps to a fixed mode number, which is both
                                // stored for saving and passed to changeVoice; a label not listed
                                // changes no mode and calls nothing.
                                mCurVoiceName=list[position]
                                isVoiceChangePlaying=true
                                when(list[position]){
                                    "萝莉"->{
                                        mCurVoiceMode=1
                                        VoiceTools.changeVoice(mCurVoicePath,1,false,"")
                                    }

                                    "大叔"->{
                                        mCurVoiceMode=2
                                        VoiceTools.changeVoice(mCurVoicePath,2,false,"")
                                    }

                                    "惊悚"->{
                                        mCurVoiceMode=3
                                        VoiceTools.changeVoice(mCurVoicePath,3,false,"")
                                    }

                                    "扭曲"->{
                                        mCurVoiceMode=16
                                        VoiceTools.changeVoice(mCurVoicePath,16,false,"")
                                    }

                                    "大堂"->{
                                        mCurVoiceMode=7
                                        VoiceTools.changeVoice(mCurVoicePath,7,false,"")
                                    }

                                    "空灵"->{
                                        mCurVoiceMode=5
                                        VoiceTools.changeVoice(mCurVoicePath,5,false,"")
                                    }

                                    "山谷"->{
                                        mCurVoiceMode=6
                                        VoiceTools.changeVoice(mCurVoicePath,6,false,"")
                                    }

                                    "男生"->{
                                        mCurVoiceMode=8
                                        VoiceTools.changeVoice(mCurVoicePath,8,false,"")
                                    }

                                    "原声"->{
                                        mCurVoiceMode=0
                                        VoiceTools.changeVoice(mCurVoicePath,0,false,"")
                                    }

                                    "搞怪"->{
                                        mCurVoiceMode=4
                                        VoiceTools.changeVoice(mCurVoicePath,4,false,"")
                                    }

                                    "强电流"->{
                                        mCurVoiceMode=12
                                        VoiceTools.changeVoice(mCurVoicePath,12,false,"")
                                    }

                                    "小黄人"->{
                                        mCurVoiceMode=13
                                        VoiceTools.changeVoice(mCurVoicePath,13,false,"")
                                    }

                                    "教室"->{
                                        mCurVoiceMode=10
                                        VoiceTools.changeVoice(mCurVoicePath,10,false,"")
                                    }

                                    "现场"->{
                                        mCurVoiceMode=15
                                        VoiceTools.changeVoice(mCurVoicePath,15,false,"")
                                    }

                                    "慢吞吞"->{
                                        mCurVoiceMode=14
                                        VoiceTools.changeVoice(mCurVoicePath,14,false,"")
                                    }

                                    "女生"->{
                                        mCurVoiceMode=11
                                        VoiceTools.changeVoice(mCurVoicePath,11,false,"")
                                    }

                                    "外星人"->{
                                        mCurVoiceMode=17
                                        VoiceTools.changeVoice(mCurVoicePath,17,false,"")
                                    }

                                }
                                // Runs on the worker thread after changeVoice returns, which is
                                // why stopCountTimer posts to the UI thread.
                                stopCountTimer()
                                isVoiceChangePlaying=false
                                Log.v("fmod_demo","效果播放完毕")
                            }
                        }).start()
                    }
                },200)

            }
        }
    }

    /**
     * Holds the views of one effect item; voiceLayout is nullable, so its click listener is set
     * through a safe call.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var voiceName: TextView =itemView.findViewById(R.id.voice_name)
        var voiceIcon: ImageView =itemView.findViewById(R.id.voice_icon)
        var selectBg: ImageView =itemView.findViewById(R.id.select_bg)
        var voiceLayout: LinearLayout? =itemView.findViewById(R.id.voiceLayout)
    }
}
