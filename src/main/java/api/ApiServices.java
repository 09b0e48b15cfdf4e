/*
 * Hands out one Retrofit-built implementation per API interface, creating each on the first getter
 * call and caching it in a static field for later calls. Each getter takes from ApiClients the
 * Retrofit instance that suits its interface's paths. Interfaces with absolute /api/v1/ paths use
 * the main client, and the leading slash replaces its base path. The relative-path gift, status,
 * profile and login interfaces use the V2 clients, so their base path is kept. clear() resets all
 * of this, and later getters then build from ApiClients again.
 */
package api;

import app.util.ApiClients;

public class ApiServices {

    /**
     * Null until their getter first runs, and null again after clear(). A null field is the only
     * thing that makes a getter build a new service.
     */
    private static ConversationApi conversationApi;
    private static FriendApi friendApi;
    private static InfoApi infoApi;
    private static GiftApi giftApi;
    private static PurchaseApi purchaseApi;
    private static LikeApi likeApi;
    private static MessageApi messageApi;
    private static ShareApi shareApi;
    private static AttachmentApi attachmentApi;
    private static AccountApi accountApi;
    private static ProfileApi profileApi;
    private static UserStatusApi userStatusApi;
    private static LoginApi loginApi;

    /**
     * Calls ApiClients.clearInstances() and then nulls all thirteen cached services, so no getter
     * keeps returning a service made before the reset; each getter's next call goes back through
     * ApiClients. References callers already hold are left as they are.
     */
    public static void clear() {
        ApiClients.clearInstances();

        conversationApi = null;
        friendApi = null;
        infoApi = null;
        giftApi = null;
        purchaseApi = null;
        likeApi = null;
        messageApi = null;
        shareApi = null;
        attachmentApi = null;
        accountApi = null;
        profileApi = null;
        userStatusApi = null;
        loginApi = null;
    }

    public static ConversationApi getConversationApi() {
        if (conversationApi == null) {
            conversationApi = ApiClients.getMainRetrofit().create(ConversationApi.class);
        }
        return conversationApi;
    }
    public static FriendApi getFriendApi() {
        if (friendApi == null) {
            friendApi = ApiClients.getMainRetrofit().create(FriendApi.class);
        }
        return friendApi;
    }
    public static InfoApi getInfoApi() {
        if (infoApi == null) {
            // InfoApi's fixed paths are full URLs, so they replace the plain client's base URL.
            // Its two @Url methods use whatever address the caller passes.
            infoApi = ApiClients.getPlainRetrofit().create(InfoApi.class);
        }
        return infoApi;
    }
    public static GiftApi getGiftApi() {
        if (giftApi == null) {
            // GiftApi's relative paths such as "gifts" resolve under the V2 basic client's base
            // path, so that base decides the full address.
            giftApi = ApiClients.getV2BasicRetrofit().create(GiftApi.class);
        }
        return giftApi;
    }
    public static PurchaseApi getPurchaseApi() {
        if (purchaseApi == null) {
            purchaseApi = ApiClients.getMainRetrofit().create(PurchaseApi.class);
        }
        return purchaseApi;
    }
    public static UserStatusApi getUserStatusApi() {
        if (userStatusApi == null) {
            userStatusApi = ApiClients.getV2BasicRetrofit().create(UserStatusApi.class);
        }
        return userStatusApi;
    }
    public static LikeApi getLikeApi() {
        if (likeApi == null) {
            likeApi = ApiClients.getMainRetrofit().create(LikeApi.class);
        }
        return likeApi;
    }
    public static LoginApi getLoginApi() {
        if (loginApi == null) {
            // LoginApi is the only service built on getV2Retrofit rather than getV2BasicRetrofit.
            loginApi = ApiClients.getV2Retrofit().create(LoginApi.class);
        }
        return loginApi;
    }
    public static MessageApi getMessageApi() {
        if (messageApi == null) {
            messageApi = ApiClients.getMainRetrofit().create(MessageApi.class);
        }
        return messageApi;
    }
    public static AttachmentApi getAttachmentApi() {
        if (attachmentApi == null) {
            attachmentApi = ApiClients.getMainRetrofit().create(AttachmentApi.class);
        }
        return attachmentApi;
    }
    public static ProfileApi getProfileApi() {
        if (profileApi == null) {
            profileApi = ApiClients.getV2BasicRetrofit().create(ProfileApi.class);
        }
        return profileApi;
    }
    public static ShareApi getShareApi() {
        if (shareApi == null) {
            shareApi = ApiClients.getMainRetrofit().create(ShareApi.class);
        }
        return shareApi;
    }
    public static AccountApi getAccountApi() {
        if (accountApi == null) {
            accountApi = ApiClients.getMainRetrofit().create(AccountApi.class);
        }
        return accountApi;
    }
}
