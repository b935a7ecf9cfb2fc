package app.feed;

public class RedirectException extends Exception {
}
