/*
 * Three countdown timers that call back into the view model only when they finish; their ticks do
 * nothing. The auto-read timer hands over to the waiting timer, the submit timer raises the
 * waiting dialog, and the expiry timer closes submission.
 */
package com.payu.otpassist.viewmodel

import android.os.CountDownTimer

/**
 * The window in which the OTP is read automatically. When it ends, resend is offered while
 * attempts are left and the waiting timer starts.
 */
class AutoReadTimer(private val viewModel: OtpAssistViewModel) : CountDownTimer(AUTO_READ_MILLIS, 1000) {
    override fun onTick(millisUntilFinished: Long) {}

    override fun onFinish() {
        // Resend is offered only while attemptsLeft is above zero, but the waiting timer starts
        // either way.
        if (viewModel.attemptsLeft > 0) {
            viewModel.resendAvailable.value = true
        }
        viewModel.startWaitingTimer()
    }

    companion object {
        const val AUTO_READ_MILLIS = 30_000L
    }
}

/** Shows the waiting dialog when a submitted OTP has no answer in time. */
class SubmitOtpTimer(private val viewModel: OtpAssistViewModel) : CountDownTimer(SUBMIT_WAIT_MILLIS, 1000) {
    override fun onTick(millisUntilFinished: Long) {}

    override fun onFinish() {
        viewModel.showWaiting()
    }

    companion object {
        const val SUBMIT_WAIT_MILLIS = 5_000L
    }
}

/** Ends the OTP's lifetime: submit is disabled and the view model reports the timeout. */
class OtpExpiryTimer(private val viewModel: OtpAssistViewModel, millis: Long) : CountDownTimer(millis, 1000) {
    override fun onTick(millisUntilFinished: Long) {}

    override fun onFinish() {
        viewModel.disableSubmit()
        viewModel.timedOut.value = true
    }
}
