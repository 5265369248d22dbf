package com.mivorio.dev230101.app298737;

/**
 * How audio is played.
 */
enum PlayerType {
    STREAM
}
