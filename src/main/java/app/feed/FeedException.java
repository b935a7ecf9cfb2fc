package app.feed;

public class FeedException extends Exception {
}
