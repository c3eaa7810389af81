// Stand-in for the Facebook and Twitter sign-in and posting services: tokens name the user, posts are kept in memory, no network.
package com.garrotor.amreader.stub;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public final class SocialService {
    public static final String FACEBOOK = "facebook";
    public static final String TWITTER = "twitter";

    public static final class Post {
        public final String network, user, text, imagePath;

        Post(String network, String user, String text, String imagePath) {
            this.network = network;
            this.user = user;
            this.text = text;
            this.imagePath = imagePath;
        }
    }

    private static final List<Post> posts = new ArrayList<Post>();

    private SocialService() {
    }

    /** A token for the name typed on the network, or null when no name was typed. */
    public static String signIn(String network, String name) {
        if (name == null || name.trim().isEmpty()) {
            return null;
        }
        return network + ":" + Base64.getUrlEncoder().encodeToString(name.trim().getBytes(StandardCharsets.UTF_8));
    }

    /** The user a token of this network was given to, or null. */
    public static String userOf(String network, String token) {
        if (token == null || !token.startsWith(network + ":")) {
            return null;
        }
        try {
            return new String(Base64.getUrlDecoder().decode(token.substring(network.length() + 1)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Records the post; false when the token is not one of this network's. */
    public static synchronized boolean post(String network, String token, String text, String imagePath) {
        String user = userOf(network, token);
        if (user == null) {
            return false;
        }
        posts.add(new Post(network, user, text, imagePath));
        return true;
    }

    public static synchronized List<Post> getPosts() {
        return new ArrayList<Post>(posts);
    }
}
