/*
 * Response whose payload is one count; being a primitive int, it reads 0 when the reply omits it.
 */
package co.midalor.sdk.internal.net.action.v2.me.pojo;

import co.midalor.sdk.internal.net.action.v2.pojo.BaseResponseEntity;

import java.io.Serializable;

public class GetGiftsCountResponseEntity extends BaseResponseEntity<GetGiftsCountResponseEntity.ContainerForGiftsCount> {

    public static class ContainerForGiftsCount implements Serializable {

        private static final long serialVersionUID = 1L;

        public int count;
    }
}
