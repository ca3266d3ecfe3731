package co.midalor.sdk.internal.net.action;

import android.content.Intent;

import co.midalor.sdk.internal.net.controllers.AbsApiController;

/**
 * Issues action ids and sends actions on to the network service.
 */
public interface IActionController {

    /**
     * Id a caller hands back to sendAction together with its action intent.
     */
    int getActionId();

    void sendAction(int actionId, Intent actionIntent, long delay);

    AbsApiController.Receiver getReceiver();
}
