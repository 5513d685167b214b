/*
 * Stand-in for the QQ sign-in SDK's listener (com.tencent.tauth), which no registry here serves.
 * Only what LoginActivity calls.
 */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();

    void onWarning(int code);
}
