/*
 * Holds the tunnel's shared UI state in process-wide StateFlows, each private MutableStateFlow
 * written only through this object's methods and exposed read-only. Transport and country each
 * keep a chosen value and a separate active one. The list and view setters skip empty or null
 * input, keeping the last good value; only clearAccount brings the account back to null.
 */
package org.seldato.app

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object TunnelState {
    private val _state = MutableStateFlow("disconnected")
    /**
     * Starts as "disconnected"; update is the only writer of it and of detail.
     */
    val state: StateFlow<String> = _state
    private val _detail = MutableStateFlow("")
    val detail: StateFlow<String> = _detail
    private val _transport = MutableStateFlow("auto")
    val transport: StateFlow<String> = _transport
    private val _activeTransport = MutableStateFlow("")
    val activeTransport: StateFlow<String> = _activeTransport
    private val _country = MutableStateFlow("")
    val country: StateFlow<String> = _country
    private val _activeCountry = MutableStateFlow("")
    val activeCountry: StateFlow<String> = _activeCountry
    private val _countries = MutableStateFlow<List<String>>(emptyList())
    val countries: StateFlow<List<String>> = _countries
    private val _deviceStatus = MutableStateFlow<AccountView?>(null)
    /** The device's status view; null until first set. */
    val deviceStatus: StateFlow<AccountView?> = _deviceStatus
    private val _account = MutableStateFlow<AccountView?>(null)
    /** The stored account's view; null until set or after [clearAccount]. */
    val account: StateFlow<AccountView?> = _account

    /**
     * State is set before detail, so a collector can briefly see the new state beside the old
     * detail.
     */
    fun update(state: String, detail: String) {
        _state.value = state
        _detail.value = detail
    }

    fun setTransport(transport: String) {
        _transport.value = transport
    }

    fun setActiveTransport(transport: String) {
        _activeTransport.value = transport
    }

    fun setCountry(country: String) {
        _country.value = country
    }

    fun setActiveCountry(country: String) {
        _activeCountry.value = country
    }

    fun setCountries(list: List<String>) {
        // An empty list leaves the previous countries in place.
        if (list.isNotEmpty()) _countries.value = list
    }

    /** Keeps the last view on null. */
    fun setDeviceStatus(view: AccountView?) {
        if (view != null) _deviceStatus.value = view
    }

    fun setAccount(view: AccountView?) {
        if (view != null) _account.value = view
    }

    fun clearAccount() {
        _account.value = null
    }
}
