/*
 * The class is final and its constructor private, so nothing can subclass or instantiate it.
 */
package app.ads.adapter;

/**
 * Parameter type that sets AdapterOptions' full constructor apart; no instance is ever made.
 */
final class OptionsMarker {

    private OptionsMarker() {
    }
}
