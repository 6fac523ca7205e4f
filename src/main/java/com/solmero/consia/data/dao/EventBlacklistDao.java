package com.solmero.consia.data.dao;

/**
 * The engine's blacklist of events. Only handed to the settings update; no code here stores
 * entries in it.
 */
public class EventBlacklistDao {
}
