package com.tencent.tauth;

/**
 * Stand-in for the QQ sign-in SDK's listener (no registry serves the SDK): hears how an
 * authorisation ended.
 */
public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
