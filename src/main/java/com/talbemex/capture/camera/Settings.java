package com.talbemex.capture.camera;

/**
 * Controller settings; none are read yet.
 */
public class Settings
{
}
