package co.midalor.sdk.internal.net.action.v2.me.pojo;

import co.midalor.sdk.internal.net.action.v2.pojo.ErrorEntity;

/**
 * Error of a Facebook action; codes 302 and 731 log the Facebook plugin out.
 */
public class FacebookErrorEntity extends ErrorEntity {
}
