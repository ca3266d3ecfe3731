/*
 * Holds one shared set of Jackson mix-in pairings that map the SDK's data classes onto the
 * server's snake_case JSON keys without annotating those classes. The singleton fills the set once
 * in its constructor. configure then registers every pair on both the serialization and
 * deserialization config of a given mapper, and it turns off failing on unknown properties. Every
 * mix-in implements BaseMixIn, which excludes the id, server id and sync status accessors. Nested
 * converter classes move dates to and from RFC 3339 text and carry array-valued fields as a String
 * that holds a JSON array.
 */
package co.midalor.sdk.internal.net.servers.rave;

import android.text.format.Time;
import android.util.Pair;

import co.midalor.sdk.internal.dao.Achievement;
import co.midalor.sdk.internal.dao.Activity;
import co.midalor.sdk.internal.dao.Device;
import co.midalor.sdk.internal.dao.Gift;
import co.midalor.sdk.internal.dao.GiftRequest;
import co.midalor.sdk.internal.dao.GiftType;
import co.midalor.sdk.internal.dao.Leaderboard;
import co.midalor.sdk.internal.dao.Resources;
import co.midalor.sdk.internal.dao.Score;
import co.midalor.sdk.internal.dao.User;
import co.midalor.sdk.internal.dao.UserApplication;
import co.midalor.sdk.internal.net.action.v2.me.pojo.ContainerForGetActivitiesByQueryResponseEntity;
import co.midalor.sdk.internal.net.action.v2.me.pojo.FacebookEntity;
import co.midalor.sdk.internal.net.proxy.ApplicationProxy;
import co.midalor.util.logger.RaveLog;

import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.json.JSONArray;

public class RaveJsonMixInRegistry {
	private static final String TAG = "JsonMixInRegistry";

	/**
	 * Each pair is a target class with its mix-in. Every target class appears in only one pair, so
	 * the set's unordered iteration in configure cannot apply two mix-ins to one class.
	 */
	private Set<Pair<Class<?>, Class<? extends BaseMixIn>>> mRegistry;
	/**
	 * Created eagerly when the class loads, so initRegistry runs exactly once and instance() needs
	 * no locking.
	 */
	private static RaveJsonMixInRegistry instance = new RaveJsonMixInRegistry();

	private RaveJsonMixInRegistry() {
		// initialize registry
		mRegistry = new HashSet<Pair<Class<?>, Class<? extends BaseMixIn>>>();
		// populate registry with mixins!
		initRegistry();
	}

	public static RaveJsonMixInRegistry instance() {
		return instance;
	}

	/**
	 * @param mapper
	 *            the ObjectMapper used for serializing/deserializing objects
	 */
	public void configure(ObjectMapper mapper) {
		// add mixins
		for (Pair<Class<?>, Class<? extends BaseMixIn>> pair : mRegistry) {
			// Registering on both configs keeps the key names written in requests the same as
			// those read from responses.
			mapper.getSerializationConfig().addMixInAnnotations(pair.first, pair.second);
			mapper.getDeserializationConfig().addMixInAnnotations(pair.first, pair.second);
		}
		// don't fail on unknown properties
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	/**
	 * A class not listed here is mapped only by its own property names and annotations. A new
	 * mix-in takes effect only after its pair is added here.
	 */
	private void initRegistry() {
		mRegistry.add(new Pair<Class<?>, Class<? extends BaseMixIn>>(User.class, UserMixIn.class));
		mRegistry.add(new Pair<Class<?>, Class<? extends BaseMixIn>>(Gift.class, GiftMixIn.class));
		mRegistry.add(new Pair<Class<?>, Class<? extends BaseMixIn>>(GiftRequest.class, GiftRequestMixIn.class));
		mRegistry.add(new Pair<Class<?>, Class<? extends BaseMixIn>>(Device.class, DeviceMixIn.class));
		mRegistry.add(new Pair<Class<?>, Class<? extends BaseMixIn>>(Achievement.class, AchievementMixIn.class));
		mRegistry.add(new Pair<Class<?>, Class<? extends BaseMixIn>>(Leaderboard.class, LeaderboardMixIn.class));
		mRegistry.add(new Pair<Class<?>, Class<? extends BaseMixIn>>(Score.class, ScoreMixIn.class));
		mRegistry.add(new Pair<Class<?>, Class<? extends BaseMixIn>>(FacebookEntity.class, FacebookEntityMixIn.class));
		mRegistry.add(new Pair<Class<?>, Class<? extends BaseMixIn>>(ApplicationProxy.class, ApplicationMixIn.class));
		mRegistry.add(new Pair<Class<?>, Class<? extends BaseMixIn>>(Resources.class, ResourcesMixIn.class));
		mRegistry.add(new Pair<Class<?>, Class<? extends BaseMixIn>>(GiftType.class, GiftTypeMixIn.class));
		mRegistry.add(new Pair<Class<?>, Class<? extends BaseMixIn>>(ContainerForGetActivitiesByQueryResponseEntity.class, ContainerForGetActivitiesByQueryResponseEntityMixIn.class));
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	private interface BaseMixIn {
		@JsonIgnore
		Long getId();

		@JsonIgnore
		Long getServerId();

		@JsonIgnore
		Integer getSyncStatus();

		@JsonIgnore
		void setServerId(Long id);
	}

	/**
	 * Renames User's properties to snake_case keys and leaves null values out of written JSON. The
	 * three list getters are ignored, so related applications, activities and achievements are not
	 * nested into user JSON. Timestamps are parsed and written through the date-time converters
	 * below.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	private static abstract class UserMixIn extends User implements BaseMixIn {
		@JsonProperty("source_game_id")
		public abstract String getSourceGameId();

		@JsonProperty("source_publisher_id")
		public abstract String getSourcePublisherId();

		@JsonProperty("fb_uid")
		abstract public String getFbUid();

		@JsonProperty("tw_uid")
		public abstract String getTwUid();

		@JsonProperty("display_name")
		public abstract String getDisplayName();

		@JsonProperty("profile_image_url")
		public abstract String getPImageUrl();

		@JsonProperty("profile_image_source")
		public abstract String getPImageSource();

		@JsonProperty("has_password")
		public abstract Boolean getIsHasPassword();

		@JsonProperty("is_confirmed")
		public abstract Boolean getIsConfirmed();

		@JsonProperty("updated_at")
		@JsonDeserialize(using = GGDateTimeDeserialization.class)
		public abstract Date getUpdateAt();

		@JsonProperty("created_at")
		@JsonDeserialize(using = GGDateTimeDeserialization.class)
		public abstract Date getCreateAt();

		@JsonIgnore
		public abstract List<UserApplication> getUserApplications();

		@JsonIgnore
		public abstract List<Activity> getActivityList();

		@JsonIgnore
		public abstract List<Achievement> getAchievementList();

		@JsonProperty("source_game_id")
		public abstract void setSourceGameId(String gameId);

		@JsonProperty("source_publisher_id")
		public abstract void setSourcePublisherId(String pubId);

		@JsonProperty("third_party_id")
		public abstract String getThirdPartyId();

		@JsonProperty("third_party_id")
		public abstract void setThirdPartyId(String id);

		@JsonProperty("is_confirmed")
		public abstract void setIsConfirmed(Boolean value);

		@JsonProperty("created_at")
		@JsonSerialize(using = GGDateTimeSerializer.class)
		public abstract void setCreateAt(Date date);

		@JsonProperty("updated_at")
		@JsonSerialize(using = GGDateTimeSerializer.class)
		public abstract void setUpdateAt(Date date);

		@JsonProperty("fb_uid")
		abstract public void setFbUid(String id);

		@JsonProperty("tw_uid")
		public abstract void setTwUid(String id);

		@JsonProperty("display_name")
		public abstract void setDisplayName(String name);

		@JsonProperty("profile_image_url")
		public abstract void setPImageUrl(String url);

		@JsonDeserialize(using = GGDateTimeDeserialization.class)
		public abstract void setBirthdate(Date date);
		@JsonSerialize(using = GGDateSerializer.class)
		public abstract Date getBirthdate();

		@JsonProperty("profile_image_source")
		public abstract void setPImageSource(String source);

		@JsonProperty("username_state")
		public abstract String getUsernameState();

		@JsonProperty("username_state")
		public abstract void setUsernameState(String state);

		@JsonProperty("gplus_uid")
		abstract public void setGplusUid(String id);

		@JsonProperty("gplus_uid")
		public abstract String getGplusUid();
	}

	/**
	 * Maps the verifier and salt to srp_verifier and srp_salt, and omits nulls when writing.
	 * Unknown keys are tolerated through the setting applied in configure.
	 */
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	private static abstract class DeviceMixIn extends Device implements BaseMixIn {
		@JsonProperty("srp_verifier")
		public abstract String getVerifier();

		@JsonProperty("srp_salt")
		public abstract String getSalt();

		@JsonProperty("srp_verifier")
		public abstract void setVerifier(String verifier);

		@JsonProperty("srp_salt")
		public abstract void setSalt(String salt);
	}

	/**
	 * The type key travels as gift_key. time_sent and created_at go through the date-time
	 * converters in both directions.
	 */
	private static abstract class GiftMixIn extends Gift implements BaseMixIn {
		@JsonProperty("time_sent")
		@JsonDeserialize(using = GGDateTimeDeserialization.class)
		public abstract Date getTimeSent();

		@JsonProperty("gift_key")
		public abstract String getTypeKey();

		@JsonProperty("created_at")
		@JsonDeserialize(using = GGDateTimeDeserialization.class)
		public abstract Date getCreateAt();

		@JsonProperty("created_at")
		@JsonSerialize(using = GGDateTimeSerializer.class)
		public abstract void setCreateAt(Date createAt);

		@JsonProperty("time_sent")
		@JsonSerialize(using = GGDateTimeSerializer.class)
		public abstract void setTimeSent(Date times);

		@JsonProperty("gift_key")
		public abstract void setTypeKey(String key);
	}

	/**
	 * Uses the same key names and date handling as GiftMixIn, so gifts and gift requests share one
	 * JSON shape for these fields.
	 */
	private static abstract class GiftRequestMixIn extends GiftRequest implements BaseMixIn {
		@JsonProperty("created_at")
		@JsonDeserialize(using = GGDateTimeDeserialization.class)
		public abstract Date getCreateAt();

		@JsonProperty("time_sent")
		@JsonDeserialize(using = GGDateTimeDeserialization.class)
		public abstract Date getTimeSent();

		@JsonProperty("gift_key")
		public abstract String getTypeKey();

		@JsonProperty("created_at")
		@JsonSerialize(using = GGDateTimeSerializer.class)
		public abstract void setCreateAt(Date createAt);

		@JsonProperty("time_sent")
		@JsonSerialize(using = GGDateTimeSerializer.class)
		public abstract void setTimeSent(Date times);

		@JsonProperty("gift_key")
		public abstract void setTypeKey(String key);

	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	private static abstract class LeaderboardMixIn extends Leaderboard implements BaseMixIn {

		@JsonProperty("global_position")
		public abstract void setGlobalPosition(Integer gp);

		@JsonProperty("contacts_position")
		public abstract void setContactsPosition(Integer cp);

		@JsonProperty("high_score")
		public abstract void setHighScore(Integer highScore);

		@JsonProperty("is_asc")
		public abstract void setIsAsc(Boolean isAsc);

	}

	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	private static abstract class AchievementMixIn extends Achievement implements BaseMixIn {

		@JsonProperty("image_url")
		public abstract String getImageUrl();

		@JsonProperty("image_url")
		public abstract void setImageUrl(String imageUrl);

	}

	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	private static abstract class FacebookEntityMixIn extends FacebookEntity implements BaseMixIn {
		@JsonProperty("refreshed_at")
		@JsonDeserialize(using = GGDateTimeDeserialization.class)
		public abstract Date getRefreshedAt();

		@JsonProperty("received_at")
		@JsonDeserialize(using = GGDateTimeDeserialization.class)
		public abstract Date getReceivedAt();

		@JsonProperty("received_at")
		@JsonSerialize(using = GGDateTimeSerializer.class)
		public abstract void setReceivedAt(Date date);

		@JsonProperty("refreshed_at")
		@JsonSerialize(using = GGDateTimeSerializer.class)
		public abstract void setRefreshedAt(Date date);
	}

	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	private static abstract class ScoreMixIn extends Score implements BaseMixIn {
		/**
		 * The nested user object is read through setUser, so its keys are mapped by UserMixIn.
		 */
		@JsonProperty("user")
		public abstract void setUser(User user);
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	private static abstract class ApplicationMixIn extends ApplicationProxy implements BaseMixIn {

		@JsonProperty("twitter_secret")
		public abstract void setTwitterHandle(String twitterHandler);

		@JsonProperty("twitter_secret")
		public abstract String getTwitterHandle();

		@JsonProperty("facebook_object_id")
		public abstract void setFacebookObjectId(String objectId);

		@JsonProperty("facebook_object_id")
		public abstract String getFacebookObjectId();

		@JsonProperty("resources")
		public void setResources(Resources res) {
			// Logs each time the mapper fills or reads resources, then delegates.
			RaveLog.i(TAG, "setResources:" + res);
			super.setResources(res);
		}

		@JsonProperty("resources")
		public Resources getResources() {
			RaveLog.i(TAG, "getResources");
			return super.getResources();
		}

		@JsonProperty("image_url")
		public abstract String getImageUrl();

		@JsonProperty("image_url")
		public abstract void setImageUrl(String imageUrl);
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	private static abstract class ResourcesMixIn extends Resources implements BaseMixIn {

		@JsonProperty("promo_image")
		public abstract String getPromoImageUrl();

		@JsonProperty("promo_image")
		public abstract void setPromoImageUrl(String promoImageUrl);

		@JsonProperty("sample_images")
		@JsonSerialize(using = JSONArraySerializer.class)
		public abstract String getSmapleImageUrls();

		@JsonProperty("sample_images")
		@JsonDeserialize(using = DataToStringDeserializer.class)
		public abstract void setSmapleImageUrls(String stringOfArray);
	}

	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	private static abstract class GiftTypeMixIn extends GiftType implements BaseMixIn {

		@JsonProperty("can_gift")
		public abstract Boolean getCanGift();

		@JsonProperty("can_gift")
		public abstract void setCanGift(Boolean canGift);

		@JsonProperty("can_request")
		public abstract Boolean getCanRequest();

		@JsonProperty("can_request")
		public abstract void setCanRequest(Boolean canRequest);

		@JsonProperty("created_at")
		@JsonDeserialize(using = GGDateTimeDeserialization.class)
		public abstract Date getCreateAt();

		@JsonProperty("created_at")
		@JsonSerialize(using = GGDateTimeSerializer.class)
		public abstract void setCreateAt(Date updateAt);
	}

	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	private static abstract class ContainerForGetActivitiesByQueryResponseEntityMixIn extends ContainerForGetActivitiesByQueryResponseEntity implements BaseMixIn {

		@JsonProperty("current_time")
		@JsonDeserialize(using = GGDateTimeDeserialization.class)
		public abstract Date getCurrentTime();

		@JsonProperty("current_time")
		@JsonSerialize(using = GGDateTimeSerializer.class)
		public abstract void setCurrentTime(Date time);

	}

	/**
	 * Writes the String as raw JSON with no quoting or escaping, so the value must already be
	 * valid JSON text, such as the array string produced by DataToStringDeserializer.
	 */
	private static final class JSONArraySerializer extends JsonSerializer<String> {
		@Override
		public void serialize(String value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
			jgen.writeRawValue(value);
		}
	}

	private static final class DataToStringDeserializer extends JsonDeserializer<String> {
		@Override
		public String deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
			// The parser is positioned on the value's first token. The switch below turns that
			// token into a String.
			JsonToken token = jp.getCurrentToken();

			// arrays are collected into a JSON array string
			switch (token) {
			case START_ARRAY:
				JSONArray a = new JSONArray();
				// Each element's text is collected as a string. For example, an incoming [1, "a"]
				// reads 1 and "a" and becomes the text ["1","a"].
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					String v = jp.getText();
					a.put(v);
				}
				return a.toString();
			case VALUE_STRING:
				return jp.getText();
			// Numbers pass through long or double before becoming text, so 3 becomes "3" and 2.5
			// becomes "2.5".
			case VALUE_NUMBER_INT:
				return Long.toString(jp.getLongValue());
			case VALUE_NUMBER_FLOAT:
				return Double.toString(jp.getDoubleValue());
			case VALUE_TRUE:
				return Boolean.toString(jp.getBooleanValue());
			case VALUE_FALSE:
				return Boolean.toString(jp.getBooleanValue());
			// JSON null maps to a Java null. Any other token, such as the start of an object,
			// gives an empty string.
			case VALUE_NULL:
				return null;
			default:
				return "";
			}

		}
	}

	/**
	 * Parses RFC 3339 text through android.text.format.Time into a Date. One Time instance per
	 * deserializer object is reused across calls.
	 */
	private static final class GGDateTimeDeserialization extends JsonDeserializer<Date> {
		private Time mTime = new Time();

		@Override
		public Date deserialize(JsonParser jp, DeserializationContext ct) throws IOException {
			String dateStr = jp.getText();
			// The literal compared here is treated as "no date" and yields null instead of a Date.
			if (null != dateStr && dateStr.equals("1900-01-01")) {
				return null;
			}
			mTime.parse3339(jp.getText());
			// With false, toMillis uses the daylight-saving flag set during parsing rather than
			// ignoring it.
			return new Date(mTime.toMillis(false));
		}
	}

	/**
	 * Writes the full RFC 3339 date-time, because format3339(false) includes the time of day.
	 */
	private static final class GGDateTimeSerializer extends JsonSerializer<Date> {
		private Time mTime = new Time();

		@Override
		public void serialize(Date value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
			mTime.set(value.getTime());
			jgen.writeString(mTime.format3339(false));

		}

	}

	/**
	 * format3339(true) writes only the date part. Only birthdate uses this serializer.
	 */
	private static final class GGDateSerializer extends JsonSerializer<Date> {
		private Time mTime = new Time();

		@Override
		public void serialize(Date value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
			mTime.set(value.getTime());
			jgen.writeString(mTime.format3339(true));

		}
	}

}
