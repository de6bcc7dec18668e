package com.gardario;

import java.util.ArrayList;

/**
 * Receives the outcome of an InfaValidateLoginTask, on the task's background thread.
 */
public interface LoginTaskResponse {
    /**
     * failureMessage may be null when the failure carried no message.
     */
    void onLoginFailed(String failureMessage);

    void onLoginSuccess(ArrayList<UserAccountModel> validUsers);
}
