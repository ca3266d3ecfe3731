/*
 * Resolves the signed-in user from the authenticated meta user and the local user cache, and
 * refreshes or pushes that user through the server gateway or the me manager. It also fetches
 * other users and identities and checks whether accounts exist. Server replies for /me all pass
 * through handleMeResponse, which merges the parsed user into the shared currentUser field and
 * saves it. Me-manager and users-manager operations report back through IOperationCallback
 * adapters that wrap DAO users as RaveUserImpl. Most public methods call assertInitialized first,
 * and listener results are delivered through callSafely so a throwing listener is logged instead
 * of breaking the caller.
 */
package co.midalor.sdk.internal.core;

import android.content.Context;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.AccessTokenListener;
import co.midalor.sdk.core.RaveAuthenticationManager;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.sdk.internal.IOperationManager;
import co.midalor.sdk.internal.RaveAccessTokenManager;
import co.midalor.sdk.internal.core.auth.RaveMetaUser;
import co.midalor.sdk.internal.dao.User;
import co.midalor.sdk.internal.net.RaveServerGateway;
import co.midalor.util.logger.RaveLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class RaveUsersManagerImpl extends RaveCoreSupport implements RaveUsersManager, RaveCoreUsers {
  protected static final String TAG = RaveUsersManagerImpl.class.getName();
  
  /**
   * Cached wrapper for the signed-in user, shared by getCurrent, the /me handlers and the
   * me-manager callbacks. It is refreshed in place with setUserData while the uuid stays the same,
   * replaced when another user signs in, and null when nobody is signed in.
   */
  protected RaveUserImpl currentUser;
  /**
   * A set, so registering the same observer twice keeps one entry and it is notified once.
   */
  protected Set<RaveCurrentUserObserver> userObservers = new HashSet<RaveCurrentUserObserver>();
  
  public RaveUsersManagerImpl(Context context) {
    super(context);
  }
  
  @Override
  public RaveUserImpl getCurrent() {
    assertInitialized();
    // The cast is needed because getMetaUser is reached through RaveCoreAuthentication, not
    // through the public authentication manager type.
    RaveMetaUser metaUser = ((RaveCoreAuthentication) MidaLor.authenticationManager).getMetaUser();
    String uuid = metaUser != null ? metaUser.getRaveId() : null;
    // No meta user or no Rave id means nobody is signed in, so the cached wrapper is dropped and
    // null is returned.
    if(uuid == null) {
      RaveLog.d(TAG, "uuid is null");
      currentUser = null;
    }
    if(uuid != null) {
      // A different uuid means a different account, so the old wrapper is discarded rather than
      // overwritten with another user's data.
      if(currentUser != null && !uuid.equals(currentUser.getRaveId())) {
        // switch current user
        currentUser = null;
      }
      User user = MidaLor.getManager().getMeManager().getCache().loadUserByUuid(uuid);
      // With no cache row, currentUser keeps its value: the same-uuid wrapper survives, but after
      // a switch (wrapper for "B", uuid now "A") the result is null.
      if(user == null) {
        RaveLog.i(TAG, "No cached user for uuid [" + uuid + "]");
      }
      if(user != null) {
        if(currentUser == null)
          currentUser = new RaveUserImpl(user);
        else
          currentUser.setUserData(user);
      }
    }
    return currentUser;
  }
  
  private void setUpdateCurrentUserListener(final RaveCompletionListener listener) {
    // The callback is installed on the me manager before the caller starts the operation, so that
    // operation's result reaches this listener.
    MidaLor.getManager().getMeManager().setOperationCallback(new IOperationManager.IOperationCallback() {

      @Override
      public void publishResult(int action, Object result) {
        // Only a User result is handled; any other result type is ignored and the listener is not
        // called.
        if (result instanceof User) {
          User user = (User)result;
          if(currentUser != null)
            currentUser.setUserData(user);
          else
            currentUser = new RaveUserImpl(user);
          saveToCurrentUser(user, null, false);
          callSafely(TAG, listener, null);
        }
      }

      @Override
      public void error(int serviceErrorCode, String errorMessage) {
        callSafely(TAG, listener, createException(serviceErrorCode, errorMessage));
      }
      
    });
  }
  
  @Override
  public void updateCurrent(final RaveCompletionListener listener) {
    assertInitialized();
    
    // An empty third-party source setting is treated the same as an unset one.
    String platformName = RaveSettings.get(RaveSettings.General.ThirdPartySource);
    if(platformName != null && !"".equals(platformName)) {
      // If there is a third party platform selected, fetch stuff from there first
      MidaLor.authenticationManager.fetchThirdPartyInfo(platformName, new RaveAuthenticationManager.RaveConnectStateListener() {
        
        @Override
        public void onComplete(boolean connected, String currentUserId, RaveException exception) {
          // If the third-party fetch fails, /me is never requested and the listener gets that
          // error.
          if(exception != null) {
            callSafely(TAG, listener, exception);
          }
          else {
            updateMe(listener);
          }
        }
      });
    }
    else {
      updateMe(listener);
    }
  }
  
  private void updateMe(final RaveCompletionListener listener) {
    // The GET /me reply goes to handleMeResponse, the same path the PUT in pushUserChanges uses.
    RaveServerGateway.RaveJsonObjectRequest request = 
        getServerGateway().createJSONGETRequest("/me", null, new RaveServerGateway.RaveServerJSONResponseHandler() {
          
          @Override
          public void onResponse(JSONObject jsonResponse, RaveException exception) {
            handleMeResponse(jsonResponse, exception, listener);
          }
        });
      getServerGateway().queueRequest(request);  
  }
  
  private void handleMeResponse(JSONObject jsonResponse, RaveException exception, RaveCompletionListener listener) {
    if(exception != null) {
      callSafely(TAG, listener, exception);
      return;
    }
    try {
      // A reply without a "user" object, or one that fails to parse, throws JSONException; the
      // listener then gets a RaveException and currentUser is left unchanged.
      JSONObject jsonUser = jsonResponse.getJSONObject("user");
      UserParseResult result = parseIntoCurrentUser(jsonUser);
      if(currentUser != null) {
        currentUser.setUserData(result.user);
      }
      else {
        currentUser = new RaveUserImpl(result.user);
      }
      saveToCurrentUser(result.user, result.changeSet, false);
      // The exception is null here, so the listener is told of success.
      callSafely(TAG, listener, exception);
    } catch (JSONException e) {
      callSafely(TAG, listener, new RaveException(e));
    }
  }
  
  @Override
  public void pushCurrent(RaveCompletionListener listener) {
    assertInitialized();
    // getCurrent rebuilds the user from the cache, so any unsaved in-memory edits are replaced by
    // the cached data before the push.
    RaveUserImpl user = getCurrent();
    if(user == null) {
      callSafely(TAG, listener, new RaveException("No current user"));
      return;
    }
    setUpdateCurrentUserListener(listener);
    // Needs a current user. It is rebuilt from the cache by getCurrent, and the listener is told
    // of the failure when there is none.
    MidaLor.getManager().getMeManager().putMe(user.getDaoUser());
  }
  
  @Override
  public void pushUserChanges(RaveUserChanges changes, final RaveCompletionListener listener) {
    JSONObject json = new JSONObject();
    JSONObject userJson = new JSONObject();
    try {
      // putOpt skips null values, so only the fields set on changes are sent and the others stay
      // unchanged on the server.
      userJson.putOpt("display_name", changes.displayName);
      userJson.putOpt("name", changes.realName);
      userJson.putOpt("email", changes.email);
      userJson.putOpt("gender", changes.gender);
      // The birthdate is converted with toServerDate only when present; a null birthdate leaves
      // the key out.
      userJson.putOpt("birthdate", changes.birthdate == null ? null : toServerDate(changes.birthdate));
      json.put("user", userJson);
    } catch (JSONException e) {
      callSafely(TAG, listener, new RaveException(e));
      return;
    }
    RaveServerGateway.RaveJsonObjectRequest request = getServerGateway().createJSONPUTRequest("/me", json,
        new RaveServerGateway.RaveServerJSONResponseHandler() {

          @Override
          public void onResponse(JSONObject jsonResponse, RaveException exception) {
            handleMeResponse(jsonResponse, exception, listener);
          }
        });
    getServerGateway().queueRequest(request);
  }
  
  @Override
  public void reportUser(String raveId, String report, final RaveCompletionListener listener) {
    // Each validation returns false to stop the report here without queuing a request.
    if(!validateNotNull("raveId", raveId, listener))
      return;
    if(!validateRaveId("raveId", raveId, listener))
      return;

    JSONObject json = new JSONObject();
    JSONObject userJson = new JSONObject();
    
    // maximum report length is 64 characters
    final int maxLen = 64;
    // Longer reports are cut to the first 64 characters, so a 100-character report sends
    // characters 0 to 63; a null report sends no "data" key at all.
    if(report != null && report.length() > maxLen)
      report = report.substring(0, maxLen);
    
    try {
      userJson.putOpt("uuid", raveId);
      json.put("user", userJson);
      if(report != null)
        json.put("data", report);
    } catch (JSONException e) {
      callSafely(TAG, listener, new RaveException(e));
      return;
    }
    
    RaveServerGateway.RaveJsonObjectRequest request = getServerGateway().createJSONPOSTRequest("/me/report_user", json, new RaveServerGateway.RaveServerJSONResponseHandler() {
      
      @Override
      public void onResponse(JSONObject jsonResponse, RaveException exception) {
        // The response body is not read; the listener only learns success or failure.
        callSafely(TAG, listener, exception);
      }
    });
    
    getServerGateway().queueRequest(request);
  }
  
  @Override
  public void reportUser(String raveId, RaveCompletionListener listener) {
    reportUser(raveId, null, listener);
  }
  
  @Override
  public void pushProfilePicture(String imageURL, final RaveCompletionListener listener) {
    assertInitialized();
    // The upload's result comes back as a User, which refreshes currentUser the same way
    // pushCurrent does.
    setUpdateCurrentUserListener(listener);
    MidaLor.getManager().getMeManager().postProfileImage(imageURL);
  }
  
  protected IOperationManager.IOperationCallback createUsersListenerCallbackAdapter(final RaveUsersListener listener) {
    return new IOperationManager.IOperationCallback() {

      @Override
      public void publishResult(int action, Object result) {
        // Nothing is done without a listener or when the result is not a List.
        if(listener != null && result instanceof List) {
          List resultList = (List) result;
          // Only the first element is checked for type; an empty list passes and yields an empty
          // wrapped list.
          if(resultList.size() == 0 || resultList.get(0) instanceof User) {
            @SuppressWarnings("unchecked")
            List<User> users = (List<User>) resultList;
            List<RaveUser> wrappedUsers = convertUsers(users);
            callSafely(TAG, listener, wrappedUsers, null);
          }
        }
      }

      @Override
      public void error(int serviceErrorCode, String errorMessage) {
        if(listener != null) {
          callSafely(TAG, listener, null, RaveCoreSupport.createException(serviceErrorCode, errorMessage));
        }
      }
    };
  }
  
  @Override
  public void fetchRandomUsersForApplication(final RaveUsersListener listener) {
    assertInitialized();
    // The adapter is installed before the request starts so the result list reaches this listener;
    // the three overloads differ only in the arguments passed to the me manager.
    MidaLor.getManager().getMeManager().setOperationCallback(createUsersListenerCallbackAdapter(listener));
    MidaLor.getManager().getMeManager().getRandomUsersForApplication();
  }
  
  @Override
  public void fetchRandomUsersForApplication(String applicationId, final RaveUsersListener listener) {
    assertInitialized();
    MidaLor.getManager().getMeManager().setOperationCallback(createUsersListenerCallbackAdapter(listener));
    MidaLor.getManager().getMeManager().getRandomUsersForApplication(applicationId);
  }
  
  @Override
  public void fetchRandomUsersForApplication(String applicationId, boolean social, int limit, final RaveUsersListener listener) {
    assertInitialized();
    MidaLor.getManager().getMeManager().setOperationCallback(createUsersListenerCallbackAdapter(listener));
    MidaLor.getManager().getMeManager().getRandomUsersForApplication(applicationId, social, limit);    
  }
  
  @Override
  public RaveUser getUserById(String raveId) {
    assertInitialized();
    // Reads the cache only, with no network call, and builds a new wrapper on each call rather
    // than reusing one as getCurrent does.
    User user = MidaLor.getManager().getMeManager().getCache().loadUserByUuid(raveId);
    if(user == null)
      return null;
    return new RaveUserImpl(user);
  }
  
  @Override
  public void updateUserById(String raveId, final RaveCompletionListener listener) {
    assertInitialized();
    // Uses the users manager, not the me manager, and reports through a completion callback with
    // no user passed back.
    MidaLor.getManager().getUsersManager().setOperationCallback(createCompletionCallback(TAG, listener));
    MidaLor.getManager().getUsersManager().getUsersByUuid(raveId);
  }
  
  @Override
  public void fetchAccessToken(AccessTokenListener listener) {
    assertInitialized();
    RaveAccessTokenManager.fetchAccessToken(getContext(), listener);
  }
  
  @Override
  public void fetchIdentities(final RaveIdentitiesListener listener) {
    assertInitialized();
    MidaLor.getManager().getMeManager().setOperationCallback(createIdentitiesListenerCallbackAdapter(listener));
    MidaLor.getManager().getMeManager().getIdentities();
  }

  @Override
  public void fetchIdentitiesForApplication(final RaveIdentitiesListener listener) {
    assertInitialized();
    MidaLor.getManager().getMeManager().setOperationCallback(createIdentitiesListenerCallbackAdapter(listener));
    MidaLor.getManager().getMeManager().getIdentitiesForApplication();
  }
  
  @Override
  public void checkThirdPartyAccountExists(final String email, final RaveAccountExistsListener listener) {
    assertInitialized();
    if(email == null) {
      callSafely(TAG, listener, false, false, new RaveException("email parameter must not be null"));
      return;
    }
    String platformName = RaveSettings.get(RaveSettings.General.ThirdPartySource);
    // Only null is rejected here; the setting's value goes straight into the request path.
    if(platformName == null) {
      callSafely(TAG, listener, false, false, new RaveException("No RaveThirdPartySource set"));
      return;
    }
    String pathString = "/" + platformName + "/email/verify?email=";
    try {
      pathString += URLEncoder.encode(email,"UTF-8");
    } catch (UnsupportedEncodingException e) {
      callSafely(TAG, listener, false, false, new RaveException(e));
      return;
    }
    RaveServerGateway.RaveJsonObjectRequest request = getServerGateway().createJSONGETRequest(pathString, null, new RaveServerGateway.RaveServerJSONResponseHandler() {
      
      @Override
      public void onResponse(JSONObject jsonResponse, RaveException exception) {
        if(exception != null) {
          callSafely(TAG, listener, false, false, exception);
          return;
        }
        try {
          // Both keys are required; if either is missing the listener gets false, false and the
          // parse error.
          boolean exists = jsonResponse.getBoolean("exists");
          boolean hasPassword = jsonResponse.getBoolean("has_password");
          callSafely(TAG, listener, exists, hasPassword, exception);
        } catch (JSONException e) {
          callSafely(TAG, listener, false, false, new RaveException(e));
        }
      }
    });
    getServerGateway().queueRequest(request);
  }
  
  @Override
  public void checkAccountExists(String email, final RaveAccountExistsListener listener) {
    assertInitialized();
    if(email == null) {
      callSafely(TAG, listener, false, false, new RaveException("email parameter must not be null"));
      return;
    }
    // This check cannot tell whether a password is set, so hasPassword is always reported as
    // false.
    MidaLor.getManager().getUsersManager().setOperationCallback(new IOperationManager.IOperationCallback() {
      
      @Override
      public void publishResult(int action, Object result) {
        // We get a list of users or an empty list if nothing was found
        if(result instanceof List && ((List<?>) result).size() > 0)
          callSafely(TAG, listener, true, false, null);
        else
          callSafely(TAG, listener, false, false, null);
      }
      
      @Override
      public void error(int serviceErrorCode, String errorMessage) {
        callSafely(TAG, listener, false, false, createException(serviceErrorCode, errorMessage));
      }
    });
    // The callback must be in place before checkUser runs so its result reaches this listener.
    MidaLor.getManager().getUsersManager().checkUser(email);
  }
  
  @Override
  public void addCurrentUserObserver(RaveCurrentUserObserver observer) {
    userObservers.add(observer);
  }

  @Override
  public void removeCurrentUserObserver(RaveCurrentUserObserver observer) {
    userObservers.remove(observer);
  }
  
  @Override
  public void fireUserDataChanged(Collection<String> changeSet) {
    // Iterating over a copy lets an observer add or remove observers while being notified; a
    // throwing observer is logged and the rest are still called.
    for(RaveCurrentUserObserver observer: new HashSet<RaveCurrentUserObserver>(userObservers)) {
      try {
        observer.userChanged(changeSet);
      } catch (Throwable t) {
        RaveLog.e(TAG, "There was an exception calling RaveUserObserver [" + observer + "]", t);
      }
    }
  }
  
  private static List<RaveUser> convertUsers(List<User> users) {
    // Keeps the input order and wraps each DAO user in its own RaveUserImpl.
    List<RaveUser> wrappedUsers = new ArrayList<RaveUser>(users.size());
    for(User user: users) {
      wrappedUsers.add(new RaveUserImpl(user));
    }
    return wrappedUsers;    
  }
  
  // Analogous to createUsersListenerCallbackAdapter
  protected IOperationManager.IOperationCallback createIdentitiesListenerCallbackAdapter(final RaveIdentitiesListener listener) {
    return new IOperationManager.IOperationCallback() {

      @Override
      @SuppressWarnings("unchecked")
      public void publishResult(int action, Object result) {
        // Like the users adapter, only the first element's type is checked; a non-String first
        // element means the listener is never called.
        if (listener != null && result instanceof List) {
          List resultList = (List) result;
          if (resultList.size() == 0 || resultList.get(0) instanceof String) {
            callSafely(TAG, listener, (List<String>) resultList, null);
          }
        }
      }

      @Override
      public void error(int serviceErrorCode, String errorMessage) {
        if (listener != null) {
          callSafely(TAG, listener, null, RaveCoreSupport.createException(serviceErrorCode, errorMessage));
        }
      }
    };
  }
  
  // Analogous to callSafely
  protected void callSafely(String tag, RaveIdentitiesListener listener, List<String> list, RaveException error) {
    // A null listener makes this a no-op, so callers may pass null freely.
    if(listener == null)
      return;
    try {
      listener.onComplete(list, error);
    } catch (Throwable t) {
      RaveLog.e(tag, "Error calling onComplete for listener " + listener.getClass().getName(), t);
    }
  }
  
  /**
   * Used by both account-existence checks, so a null listener or a throwing listener never breaks
   * the request flow.
   */
  private void callSafely(String tag, RaveAccountExistsListener listener, boolean exists, boolean hasPassword, RaveException exception) {
    if(listener == null)
      return;
    try {
      listener.onComplete(exists, hasPassword, exception);
    } catch (Throwable t) {
      RaveLog.e(tag, "Error calling onComplete for listener " + listener.getClass().getName(), t);
    }    
  }
}
