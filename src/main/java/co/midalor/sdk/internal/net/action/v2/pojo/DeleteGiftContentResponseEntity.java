/*
 * Typed response of a gift content delete, carrying the gift key container.
 */
package co.midalor.sdk.internal.net.action.v2.pojo;

public class DeleteGiftContentResponseEntity extends BaseResponseEntity<ContainerForGetAndDeleteGiftContentResponseEntity> {
}
