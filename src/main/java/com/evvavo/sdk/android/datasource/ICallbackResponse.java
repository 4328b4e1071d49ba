/*
 * Callback that receives a parsed server reply as a BaseResponse.
 */
package com.evvavo.sdk.android.datasource;

import com.evvavo.sdk.android.datasource.responce.BaseResponse;

public interface ICallbackResponse {

    void onResponse(BaseResponse response);
}
