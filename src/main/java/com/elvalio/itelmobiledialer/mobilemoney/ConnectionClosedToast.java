/*
 * Shows a short connection-closed toast for the task's fragment; the task posts it to the
 * fragment's Handler so the toast is made on that Handler's thread.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.widget.Toast;

import com.elvalio.mobiledialer.fonogulf.oyt_voip.R;

final class ConnectionClosedToast implements Runnable {
    final SubmitTransferTask task;

    ConnectionClosedToast(SubmitTransferTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        Toast.makeText(this.task.fragment.getActivity(), R.string.connection_closed_alert, Toast.LENGTH_SHORT).show();
    }

}
