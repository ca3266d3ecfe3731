/*
 * Typed response of a gift content get; its data is the same container as the delete response.
 */
package co.midalor.sdk.internal.net.action.v2.pojo;

public class GetGiftContentResponseEntity extends BaseResponseEntity<ContainerForGetAndDeleteGiftContentResponseEntity> {
}
