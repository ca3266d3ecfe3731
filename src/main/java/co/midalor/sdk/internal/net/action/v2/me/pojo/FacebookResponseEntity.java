/*
 * Response of PostFacebookToken, whose payload is a small container with one public facebook field
 * of type FacebookEntity.
 */
package co.midalor.sdk.internal.net.action.v2.me.pojo;

import co.midalor.sdk.internal.net.action.v2.pojo.BaseResponseEntity;

import java.io.Serializable;

public class FacebookResponseEntity extends BaseResponseEntity<FacebookResponseEntity.ContainerForFacebook> {

    public static class ContainerForFacebook implements Serializable {

        private static final long serialVersionUID = 1L;

        public FacebookEntity facebook;
    }
}
