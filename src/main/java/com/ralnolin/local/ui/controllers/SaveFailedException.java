package com.ralnolin.local.ui.controllers;

/**
 * An exception to be thrown when a save action fails.
 *
 * @see Exception
 */
public class SaveFailedException extends Exception {

    /**
     * Initializes the class with a message.
     *
     * @param msg - the message to save in the exception
     */
    public SaveFailedException(String msg) {
        // The message is handed to Exception unchanged and is available from getMessage().
        super(msg);
    }
}
