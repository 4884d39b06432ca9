/*
 * Holds pending requests in a map keyed by ids from 1 up and opens one InfoActivity per request,
 * with its id in the intent. The screen only reads its request to build the prompt. The answer
 * comes back through answer, which takes the request out of the map so each id is answered at most
 * once, then calls the matching method of the SshOptions result listener. drop withdraws an
 * attempt's requests, after which a late answer finds nothing and is ignored.
 */
package com.valmenex.termius.libtermius.wrappers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.SparseArray;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;

/**
 * Brings a connect attempt's failure, or its question for a user name, a passphrase or a host
 * chain, to the user on a small screen of its own, and hands the answer to the attempt's
 * result listener.
 */
public class LibTermiusInfoActivityController {

    /**
     * Intent extra that carries the request's id to InfoActivity.
     */
    private static final String EXTRA_REQUEST = "request_id";

    private final Context context;
    /**
     * Requests waiting for an answer, keyed by the id sent to their screen.
     */
    private final SparseArray<InfoActivityRequest> requests = new SparseArray<>();
    private int lastId;

    public LibTermiusInfoActivityController(Context context) {
        this.context = context;
    }

    public static class InfoActivityRequest {
        public static final int FAILED = 0;
        public static final int USERNAME = 1;
        public static final int PASSPHRASE = 2;
        public static final int HOST_CHAIN = 3;

        final int type;
        final String message;
        final SshOptions sshOptions;
        final ChainingHost chainingHost;

        public InfoActivityRequest(int type, String message, SshOptions sshOptions, ChainingHost chainingHost) {
            this.type = type;
            this.message = message;
            this.sshOptions = sshOptions;
            this.chainingHost = chainingHost;
        }

        public SshOptions getSshOptions() {
            return sshOptions;
        }
    }

    public synchronized void request(InfoActivityRequest request) {
        // Pre-increment makes the first id 1, so 0, the default for a missing extra, never names a
        // request.
        requests.put(++lastId, request);
        // NEW_TASK lets a context that is not an Activity start the screen; the service creates
        // this controller with itself as the context.
        context.startActivity(new Intent(context, InfoActivity.class).putExtra(EXTRA_REQUEST, lastId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public synchronized void drop(SshOptions options) {
        // Walks backward so that removeAt does not shift entries still to be checked; matching is
        // by identity of the SshOptions object.
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.valueAt(i).sshOptions == options) {
                requests.removeAt(i);
            }
        }
    }

    private synchronized InfoActivityRequest take(int id) {
        // Read and remove happen under one lock, so two answers for the same id cannot both get
        // the request.
        InfoActivityRequest request = requests.get(id);
        requests.remove(id);
        return request;
    }

    /**
     * OK retries a failure, answers a question, or joins the host chain; cancel gives up.
     */
    private void answer(int id, boolean ok, String text) {
        InfoActivityRequest request = take(id);
        // The request was already taken or dropped, so there is nothing to answer.
        if (request == null) {
            return;
        }
        SshOptions.LibTermiusResultListener listener = request.sshOptions.getListener();
        // Cancel and back end every request type the same way, with onCancel.
        if (!ok) {
            listener.onCancel();
            return;
        }
        switch (request.type) {
            case InfoActivityRequest.FAILED:
                // A retry carries the host chain session id stored in the connection's ssh
                // settings.
                listener.onRetry(request.sshOptions.getConnection().getSafeSshProperties().getHostChainSessionId());
                break;
            case InfoActivityRequest.USERNAME:
                // Builds an Identity from the typed text alone, with the other arguments null or
                // false.
                listener.onSetIdentity(new Identity(text, null, null, false));
                break;
            case InfoActivityRequest.PASSPHRASE:
                listener.onSetPassphrase(text);
                break;
            default:
                // HOST_CHAIN and any unknown type land here: the chain is built with this request,
                // whose listener later gets the chain's id and port.
                SessionManager.getInstance().connectHostChainSession(request.chainingHost.getHostList(), request);
                break;
        }
    }

    /**
     * The message, a field for the answer where there is a question, OK and Cancel.
     */
    public static class InfoActivity extends AppCompatActivity {

        private LibTermiusInfoActivityController controller;
        private int id;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The controller is reached through SessionManager's storage service; the intent
            // carries only the id.
            controller = SessionManager.getInstance().mSessionStorageService.mInfoActivityController;
            id = getIntent().getIntExtra(EXTRA_REQUEST, 0);
            // Only reads the request, which stays in the map until answered, so a recreated screen
            // finds it again; a missing or already answered id closes the screen at once.
            InfoActivityRequest request = controller.requests.get(id);
            if (request == null) {
                finish();
                return;
            }
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            TextView message = new TextView(this);
            EditText answer = new EditText(this);
            answer.setId(R.id.info_answer);
            Button ok = new Button(this);
            ok.setId(R.id.info_ok);
            Button cancel = new Button(this);
            cancel.setText(R.string.cancel);
            // A failure offers Retry instead of OK.
            ok.setText(request.type == InfoActivityRequest.FAILED ? R.string.retry : R.string.ok);
            switch (request.type) {
                case InfoActivityRequest.FAILED:
                    message.setText(request.message);
                    // Failures need no typed answer, so their field is hidden.
                    answer.setVisibility(android.view.View.GONE);
                    break;
                case InfoActivityRequest.USERNAME:
                    message.setText(R.string.prompt_username);
                    break;
                case InfoActivityRequest.PASSPHRASE:
                    message.setText(request.message);
                    // Masks the passphrase as it is typed.
                    answer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    break;
                default:
                    // Lists the chain's hosts in order, joined by arrows, e.g. a → b → c.
                    StringBuilder hosts = new StringBuilder();
                    for (Host host : request.chainingHost.getHostList()) {
                        hosts.append(hosts.length() > 0 ? " → " : "").append(host.getHost());
                    }
                    message.setText(getString(R.string.prompt_host_chain, hosts));
                    answer.setVisibility(android.view.View.GONE);
                    break;
            }
            ok.setOnClickListener(v -> close(true, answer.getText().toString()));
            cancel.setOnClickListener(v -> close(false, null));
            layout.addView(message);
            layout.addView(answer);
            layout.addView(ok);
            layout.addView(cancel);
            setContentView(layout);
        }

        @Override
        public void onBackPressed() {
            // Back counts as cancel, so the attempt gets onCancel just as with the button.
            close(false, null);
        }

        private void close(boolean ok, String text) {
            // Finishes first, then hands over the answer with the id this screen was opened for.
            finish();
            controller.answer(id, ok, text);
        }
    }
}
