/*
 * Shows the email form and hands every send to the host activity through TeamCreationInterface.
 * The typed email lives in a TeamCreationViewModel shared with the activity: the field is refilled
 * from it on each view creation, and a watcher copies edits back. The keyboard action and the send
 * button send only when the field is not empty. The responsible button sends the stored account
 * username instead.
 */
package com.server.auditor.ssh.client.navigation

import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.design.button.MaterialButton
import android.support.design.widget.TextInputEditText
import android.support.v4.app.Fragment
import android.support.v7.widget.AppCompatTextView
import android.text.Editable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.TextView
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.TermiusStorage
import com.server.auditor.ssh.client.utils.SimpleTextWatcher

class TeamCreationFragment : Fragment() {

    private lateinit var viewModel : TeamCreationViewModel
    private var listener: TeamCreationInterface? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        activity?.let {
            // Scoped to the activity, so the email outlives this fragment's view.
            viewModel = ViewModelProviders.of(it).get(TeamCreationViewModel::class.java)
        }
        // A host without TeamCreationInterface makes this throw IllegalStateException while the
        // view is created.
        listener = if (activity is TeamCreationInterface)
            activity as TeamCreationInterface
        else
            throw IllegalStateException("Incorrect using of fragment, activity has no implemented the TeamCreationInterface")
        return inflater.inflate(R.layout.create_new_team_fragment_layout, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Set before the watcher is added, so restoring the text does not write back to the view
        // model.
        view.findViewById<TextInputEditText>(R.id.managers_email_field).setText(viewModel.email)
        view.findViewById<TextInputEditText>(R.id.managers_email_field).addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                super.afterTextChanged(s)
                // Writes only on a change; a null text is stored as an empty string.
                if (s == null || s.toString() != viewModel.email)
                    viewModel.email = s?.toString() ?: ""
            }
        })
        view.findViewById<TextInputEditText>(R.id.managers_email_field).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                // A hardware key reports both down and up; only ACTION_DOWN, or the null event of
                // a soft keyboard action, goes on, so the invite is sent once.
                if (event != null && event.action != KeyEvent.ACTION_DOWN) {
                    return false
                }
                // Reacts to the "done" action or to a hardware enter key
                if (actionId and EditorInfo.IME_ACTION_DONE != 0 || actionId == EditorInfo.IME_NULL) {
                    v.clearFocus()
                    val emailEditText = view.findViewById<TextInputEditText>(R.id.managers_email_field)
                    // The check reads the field, while the sent value comes from the view model,
                    // which the watcher keeps equal to it.
                    if (!emailEditText.text.isNullOrEmpty()) {
                        listener?.sendInvite(viewModel.email)
                    }
                    return true
                }
                return false
            }
        })
        view.findViewById<MaterialButton>(R.id.send_invite_button).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val emailEditText = view.findViewById<TextInputEditText>(R.id.managers_email_field)
                if (!emailEditText.text.isNullOrEmpty()) {
                    listener?.sendInvite(viewModel.email)
                }
            }
        })
        view.findViewById<AppCompatTextView>(R.id.i_am_responsible_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // No empty check here; the username replaces the email in the view model, but the
                // field text is not changed.
                viewModel.email = TermiusStorage.getInstance().apiKey.username
                listener?.sendInvite(viewModel.email)
            }
        })
        view.findViewById<ImageView>(R.id.back_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // No result is set here, so the caller gets the activity's default result.
                activity?.finish()
            }
        })
    }
}
