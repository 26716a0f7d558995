/*
 * Settings screen that fills a version label and wires rows to open the help, feedback, privacy
 * policy and agreement screens. An app wall icon is shown or hidden by a status check. When
 * tapped, it sets up the shared wall config before opening the wall activity and logs an event.
 * All wiring happens in onActivityCreated, after onCreateView has inflated the layout that each
 * requireView lookup relies on.
 */
package com.cytedex.fmod.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.zenvivel.privacy.AgreementActivity
import com.zenvivel.privacy.PrivacyPolicyActivity
import com.zenvivel.umlibrary.UMPostUtils
import com.dtbus.ggs.KGSManager
import com.bratalia.appwall.AppWallActivity
import com.bratalia.appwall.AppWallConfig
import com.cytedex.fmod.R
import com.cytedex.fmod.activity.FeedbackActivity
import com.cytedex.fmod.activity.HelpWebViewActivity

class SettingFrag : Fragment() {
    override fun onResume() {
        super.onResume()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // onActivityCreated runs after onCreateView, so requireView returns the inflated
        // fragment_setting layout here.
        val versionTxt = requireView().findViewById<TextView>(R.id.version_txt)
        val packageName = requireActivity().packageName
        val packageManager = activity!!.packageManager
        var versionName: String? = ""
        try {
            versionName = packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: Exception) {
            // the version stays empty when the package info can't be read
        }
        // For example, versionName 1.2 shows as v1.2, and a failed lookup leaves the starting ""
        // so the label reads just v.
        versionTxt.text = "v" + versionName
        // 使用教程
        requireView().findViewById<View>(R.id.help_layout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                startActivity(Intent(requireActivity(), HelpWebViewActivity::class.java))
            }
        })
        // 意见反馈
        requireView().findViewById<View>(R.id.feedback_layout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                startActivity(Intent(requireActivity(), FeedbackActivity::class.java))
            }
        })

        // 隐私协议
        requireView().findViewById<View>(R.id.yinsi_layout).setOnClickListener {
            startActivity(Intent(activity, PrivacyPolicyActivity::class.java))
        }
        // 用户协议
        requireView().findViewById<View>(R.id.xieyi_layout).setOnClickListener {
            startActivity(Intent(activity, AgreementActivity::class.java))
        }

        // Visibility is decided each time onActivityCreated runs. The listener is attached either
        // way, but a GONE view takes no taps.
        val view: View = requireView().findViewById(R.id.img_appwall)
        if (KGSManager.getKGStatus(KGSManager.GJX, requireContext())) {
            view.visibility = View.VISIBLE
        } else {
            view.visibility = View.GONE
        }
        view.setOnClickListener {
            // The config is a shared instance, so its title, colors and back icon are set before
            // the activity is started.
            val config: AppWallConfig = AppWallConfig.getInstance()
            config.setTitle("推荐列表")
            config.setTitleColor("#ffffff")
            config.setTitleBarColor("#000000")
            config.setBackIcon(R.drawable.ic_back)
            startActivity(Intent(requireContext(), AppWallActivity::class.java))
            // Records the entrance click with the name setting_banner, after the activity start
            // has been requested.
            val map: HashMap<String, String> = HashMap()
            map["name"] = "setting_banner"
            UMPostUtils.onEventMap(requireContext(), "app_wall_entrance_click", map)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflating with a null parent means the layout_ attributes on the layout's root are not
        // applied from a parent.
        return inflater.inflate(R.layout.fragment_setting, null)
    }

}
