package co.midalor.bigfishscenepack.susi.model;

/**
 * Answer of the username request; nothing of it is read.
 */
public class UsernameResponse {
}
