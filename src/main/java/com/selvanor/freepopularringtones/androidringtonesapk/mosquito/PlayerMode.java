package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

/**
 * How the player gets its tracks: always streamed from their source.
 */
public enum PlayerMode
{
  STREAM
}
