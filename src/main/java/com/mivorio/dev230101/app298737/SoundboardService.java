package com.mivorio.dev230101.app298737;

/**
 * The audio service of the soundboard screen. Audio33107 binds it with the action
 * "com.mivorio.dev230101.app298737.soundboard.action.START" and sends its actions to this class.
 */
public class SoundboardService extends AudioService {
}
