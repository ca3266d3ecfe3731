package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.bfgTimeManager;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Stack;

/**
 * Handles logging all types of authentication flow tracking information.
 */
public class bfgAuthFlowReporting
{
    /**
     * Log tag for this class.
     */
    private static final String TAG = "bfgAuthFlowReporting";

    /** Event type for an authentication scene that is shown. */
    private static final int EVENT_TYPE_SHOWN = 0;
    /** Event type for an authentication scene hotspot that is clicked. */
    private static final int EVENT_TYPE_CLICKED = 1;

    /** Avoid batches that would be too big when sent to MTS */
    private static final int MAX_MTS_PAYLOAD_SIZE = 3000;
    /** If we have fewer events than this, don't bother calculating the batch size */
    private static final int MIN_EVENTS_TO_CHECK_PAYLOAD_SIZE = 20;
    /** If there are more than this number of events, remove some oldest events before sending. */
    private static final int MAX_EVENTS_TO_LOG = 12;

    /** Custom event name used when sending the auth flow. */
    public static final  String EVENT_NAME = "raveAuthFlow";

    public static final String SCENE_AUTH_HOME = "authStart";
    public static final String SCENE_LOGIN = "signInBFG Main";
    public static final String SCENE_LOGIN_INV_PWD = "signInBFG Main invalid password";
    public static final String SCENE_LOGIN_INV_EMAIL = "signInBFG Main invalid email";

    public static final String SCENE_SIGNUP = "joinBFG Main";
    public static final String SCENE_SIGNUP_DUP_EMAIL = "joinBFG Main email exists";
    public static final String SCENE_SIGNUP_INV_PWD = "joinBFG Main invalid password";
    public static final String SCENE_SIGNUP_INV_EMAIL = "joinBFG Main invalid email";
    public static final String SCENE_SIGNUP_UNDERAGE = "joinBFG underage";

    public static final String SCENE_FORGOT = "signInBFG forgot password";
    public static final String SCENE_FORGOT_PWD_SENT = "signInBFG forgot password email sent";
    public static final String SCENE_FORGOT_INV_EMAIL = "signInBFG forgot password invalid email";

    public static final String SCENE_PROFILE = "profile";
    /**
     * Scene and hotspot names share one string, so a report cannot tell them apart by name alone.
     */
    public static final String SCENE_LOGOUT = "sign out";   // Identical to HOTSPOT_LOGOUT.

    public static final String SCENE_WELCOME = "joinBFG welcome";
    public static final String SCENE_WELCOME_FB = "FB welcome";
    public static final String SCENE_WELCOME_GOOGLE = "Google welcome";

    public static final String SCENE_NWLTR = "newsletter signup";
    public static final String SCENE_NWLTR_SUBSCRIBED = "newsletter subscribed";
    public static final String SCENE_NWLTR_CASL = "newsletter CASL";
    public static final String SCENE_NWLTR_INV_EMAIL = "newsletter signup invalid email";
    public static final String SCENE_NWLTR_DUP_EMAIL = "newsletter signup email exists";
    public static final String SCENE_NWLTR_UNDERAGE = "newsletter underage";

    public static final String HOTSPOT_SIGNIN = "sign in";
    public static final String HOTSPOT_REGISTER = "register";
    public static final String HOTSPOT_NEED_HELP = "need help";

    public static final String HOTSPOT_SIGNIN_GOOGLE = "sign in with Google";
    public static final String HOTSPOT_LOGIN_EMAIL = "log in with email";
    public static final String HOTSPOT_REGISTER_EMAIL = "register with email";

    public static final String HOTSPOT_SIGNIN_FB = "sign in FB";
    public static final String HOTSPOT_SIGNUP = "sign up";

    public static final String HOTSPOT_SEND_EMAIL = "send email";
    public static final String HOTSPOT_PRIVACY = "privacy policy";
    public static final String HOTSPOT_TOS = "tos";

    public static final String HOTSPOT_SAVE = "save";
    public static final String HOTSPOT_LOGOUT = "sign out";
    public static final String HOTSPOT_CANCEL_LOGOUT = "don't sign out";

    public static final String HOTSPOT_CONNECT_FB = "connect to FB";
    public static final String HOTSPOT_DONE = "done";
    public static final String HOTSPOT_CLOSE = "close";
    public static final String HOTSPOT_NOT_NOW = "not now";
    public static final String HOTSPOT_FORGOT = "forgot";
    public static final String HOTSPOT_BACK = "back";
    public static final String HOTSPOT_X_CLOSE = "X close";

    /**
     * Sent as "version" with every flow batch; change it only when scene or hotspot names change.
     */
    private String mVersion = "1.0";
    private String mCurrentSceneName;
    /**
     * Every shown scene or subscene is pushed here; selectPriorScene pops it again. Nothing else
     * clears it, so init() leaves it as it is.
     */
    private Stack<String> mSceneNameStack = new Stack<>();
    private ArrayList<bfgAuthFlowEventData> mEvents = new ArrayList<>();
    /**
     * Attached to the next shown event only, then cleared, so one origin marks one scene.
     */
    private String mOrigin = null;


    /**
     * Reinitialize listener to an empty state.
     */
    public void init()
    {
        // Only the pending events are dropped; the scene stack, current scene, version and origin
        // keep their values.
        mEvents.clear();
    }

    /**
     * Logs authentication scene with event type of {@link #EVENT_TYPE_SHOWN}.
     * @param sceneName the name of the scene that is being shown
     */
    public void logSceneShown(String sceneName)
    {
        // Set before logEvent so a later tap with no scene name is credited to this scene.
        mCurrentSceneName = sceneName;
        mSceneNameStack.push(sceneName);
        logEvent(sceneName, EVENT_TYPE_SHOWN, null);
    }

    /**
     * Logs authentication sub scene with event type of {@link #EVENT_TYPE_SHOWN}.
     * @param subSceneName the name of the sub scene that is being shown
     */
    public void logSubsceneShown(String subSceneName)
    {
        mCurrentSceneName = subSceneName;
        mSceneNameStack.push(subSceneName);
        logEvent(subSceneName, EVENT_TYPE_SHOWN, null);
    }

    /**
     * Logs authentication scene with event type of {@link #EVENT_TYPE_CLICKED}.
     * @param uiName the name of the scene that is being clicked
     * @param hotSpot the name of the hotspot the user is clicking on
     */
    public void logUserTap(String uiName, String hotSpot)
    {
        // A null uiName makes logEvent use the current scene name.
        logEvent(uiName, EVENT_TYPE_CLICKED, hotSpot);
    }

    /**
     * Selects the prior auth screen, i.e. pops off the stack top (the current screen)
     */
    public void selectPriorScene()
    {
        // Make sure we leave a scene on the bottom so peek works.
        int kMinScenes = 1;
        // With one scene left nothing is popped, so peek never hits an empty stack; repeated calls
        // stop at the bottom scene.
        if (mSceneNameStack.size() > kMinScenes)
        {
            mSceneNameStack.pop();
            mCurrentSceneName = mSceneNameStack.peek();
        }
    }

    /**
     * Logs authentication scene with event type of {@link #EVENT_TYPE_CLICKED}.
     * @param hotSpot the name of the hotspot the user is clicking on
     */
    public void logUserTap(String hotSpot)
    {
        // The tap is credited to whatever scene was shown or selected last.
        logUserTap(null, hotSpot);
    }

    /**
     * Sets the current version number of the tracking information. This should only be updated
     * when/if the names of scenes or hotspots change due to some kind of version update for the
     * feature itself.
     * @param version the string representing the version number of the current tracking information
     *                (starts at 1.0 and works its up)
     */
    public void setVersion(String version)
    {
        mVersion = version;
    }

    /**
     * Returns the current tracking information version that is being logged.
     * @return the string representing the version number of the current tracking information
     *         (starts at 1.0 and works its up)
     */
    protected String getVersion()
    {
        return mVersion;
    }

    /**
     * Returns the name of the current scene view.
     * @return the string representing the name of the current scene view.
     */
    public String getCurrentSceneName()
    {
        return mCurrentSceneName;
    }

    /**
     * Sets the origin of the flow.
     * @param origin the string representing where the flow was triggered from
     */
    public void setOrigin(String origin)
    {
        mOrigin = origin;
    }

    /**
     * Retrieve the Custom Event name associated with this class.
     * @return the string representing the name of the Custom Event.
     */
    protected String getEventName()
    {
        return EVENT_NAME;
    }

    /**
     * Sends the auth flow data as a custom event.
     */
    protected void sendCustomEvent()
    {
        // An empty flow sends nothing and keeps the current list.
        int count = mEvents.size();
        if (count > 0)
        {
            Hashtable<String, Object> eventData = new Hashtable<>();
            eventData.put("version", mVersion);
            // The table holds the list itself, so trimming mEvents below also changes what is
            // sent.
            eventData.put("flow", mEvents);
            // Must run after "flow" is put and before logging, or the trimmed list would not be
            // the one measured and sent.
            discardEventsIfMessageTooLarge(eventData);
            bfgReporting.sharedInstance().logBfgCustomEvent(EVENT_NAME, eventData);
            // A new list is assigned rather than clearing the old one, because the sent table
            // still refers to the old list.
            mEvents = new ArrayList<>();
        }
    }

    /**
     * Discards auth flow events if the message being sent is too large.
     */
    private void discardEventsIfMessageTooLarge(Hashtable<String, Object> eventData)
    {
        bfgReporting reportingSingleton = bfgReporting.sharedInstance();

        // Limit count to prevent it growing without bound in bad cases
        while (mEvents.size() > MAX_EVENTS_TO_LOG)
        {
            // For example, 15 events are cut back to 12: the first one is kept and the three after
            // it are removed.
            removeOldestEvent();
        }

        // Checking payload size requires JSon serialization, so don't bother if the batch is small.
        if (mEvents.size() >= MIN_EVENTS_TO_CHECK_PAYLOAD_SIZE)
        {
            // Remove older events to avoid exceeding the maximum payload size.
            while (reportingSingleton.getCustomEventSize(EVENT_NAME, eventData) > MAX_MTS_PAYLOAD_SIZE)
            {
                removeOldestEvent();
            }
        }
    }

    /**
     * Never takes the list below one event, so a loop that calls it cannot empty the flow.
     */
    private void removeOldestEvent()
    {
        // If we only have one event left, there's no point in losing it
        if (mEvents.size() <= 1)
        {
            return;
        }

        // Index 0 (the first event of the flow) is kept; the oldest event after it is removed.
        mEvents.remove(1);
    }

    private void logEvent(String uiName, int eventType, String hotSpot)
    {
        bfgAuthFlowEventData event = new bfgAuthFlowEventData();
        // Whole seconds, not milliseconds; for example, 1500 ms becomes 1.
        event.timeStampSeconds = bfgTimeManager.adjustedNowMs() / 1000;
        // A null name falls back to the current scene, which is null until a scene has been shown.
        event.uiName = (uiName == null) ? getCurrentSceneName() : uiName;
        switch (eventType)
        {
            case EVENT_TYPE_SHOWN:
                event.shown = 1;
                break;
            case EVENT_TYPE_CLICKED:
                event.clicked = 1;
                break;
            default:
                // Thrown before the event is added, so an unknown type leaves the flow unchanged.
                throw new InvalidParameterException("Unsupported event type found: " + eventType);
        }
        event.hotSpot = hotSpot;

        // Taps never carry the origin; it waits for the next shown event.
        if ((eventType == EVENT_TYPE_SHOWN) && (mOrigin != null))
        {
            event.origin = mOrigin;
            mOrigin = null;
        }

        mEvents.add(event);
    }
}
