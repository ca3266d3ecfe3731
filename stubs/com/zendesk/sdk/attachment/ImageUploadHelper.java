// Stand-in for the Zendesk Support SDK 1.x: com.zendesk.sdk.attachment.ImageUploadHelper.
package com.zendesk.sdk.attachment;

import com.zendesk.belvedere.BelvedereResult;
import com.zendesk.sdk.model.request.UploadResponse;
import com.zendesk.sdk.network.impl.ProviderStore;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Uploads picked images one by one and keeps the upload token of each one that got through. */
public class ImageUploadHelper {

    public interface ImageUploadProgressListener {
        void imageUploaded(UploadResponse uploadResponse, BelvedereResult image);

        void allImagesUploaded(Map<File, UploadResponse> uploadResponsesToFiles);

        void imageUploadError(ErrorResponse error, BelvedereResult image);
    }

    private ImageUploadProgressListener listener;
    private final ProviderStore.UploadProvider uploadProvider;
    private final Map<File, UploadResponse> uploaded = new LinkedHashMap<File, UploadResponse>();

    public ImageUploadHelper(ImageUploadProgressListener listener, ProviderStore.UploadProvider uploadProvider) {
        this.listener = listener;
        this.uploadProvider = uploadProvider;
    }

    public void setImageUploadProgressListener(ImageUploadProgressListener listener) {
        this.listener = listener;
    }

    void uploadImage(final BelvedereResult image) {
        uploadProvider.uploadAttachment(image.getFile(), new ZendeskCallback<UploadResponse>() {
            @Override
            public void onSuccess(UploadResponse result) {
                uploaded.put(image.getFile(), result);
                listener.imageUploaded(result, image);
                // This stub calls it after every successful upload, with all uploads so far; the
                // SDK calls it only once no upload is still running.
                listener.allImagesUploaded(new LinkedHashMap<File, UploadResponse>(uploaded));
            }

            @Override
            public void onError(ErrorResponse error) {
                listener.imageUploadError(error, image);
            }
        });
    }

    public void removeImage(File file) {
        uploaded.remove(file);
    }

    /** Upload tokens of the images uploaded so far. */
    public List<String> getUploadTokens() {
        List<String> tokens = new ArrayList<String>();
        for (UploadResponse response : uploaded.values()) {
            tokens.add(response.getToken());
        }
        return tokens;
    }
}
