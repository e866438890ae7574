package ru.dratalia.vpn.core.support

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate keeps one store per process for this file name.
 */
private val Context.supportStore: DataStore<Preferences> by preferencesDataStore("dratalia_support")
