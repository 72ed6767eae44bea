/*
 * Tracks whether the logged-in account is being bound and passes that state to registered
 * listeners. onAccountRefresh starts a bind when a new positive user id appears and notifies
 * onBindStart. The result of bindAccount goes to onBindingFinished, which notifies onBindEnd. A
 * logout resets the state and notifies onBindEnd at once.
 */
package com.torveria.game

object AccountBindingManager {
    private const val TAG = "AccountBindingManager"

    /**
     * 上次绑定的userId
     */
    private var lastAccountId: Long = 0

    private val listeners = mutableListOf<AccountListener>()

    private var pendingRefresh = false

    private var binding = false

    /**
     * 账号信息刷新
     */
    fun onAccountRefresh(isLogin: Boolean) {
        if (isLogin && ConfigManager.getInstance().getUserId() > 0) {
            // A refresh that repeats the same user id is ignored, so a repeated login event does
            // not start a second bind.
            if (lastAccountId != ConfigManager.getInstance().getUserId()) {
                //login
                lastAccountId = ConfigManager.getInstance().getUserId()
                pendingRefresh = false
                binding = true
                Logger.d(TAG, "onAccountRefresh login, notify onBindStart")
                listeners.forEach {
                    it.onBindStart()
                }
                bindAccount {
                    onBindingFinished(it)
                }
            }
        } else {
            //未登录
            lastAccountId = 0
            binding = false
            pendingRefresh = false
            Logger.d(TAG, "onAccountRefresh not login, notify onBindEnd")
            listeners.forEach {
                it.onBindEnd()
            }
        }
    }


    /***
     * account binding finished
     */
    private fun onBindingFinished(success: Boolean) {
        pendingRefresh = success
        binding = false
        Logger.d(TAG, "onAccountRefresh binding finish, notify onBindEnd")
        listeners.forEach {
            it.onBindEnd()
        }
    }

    fun addListener(listener: AccountListener) {
        // A new listener first receives the current phase, so it does not have to wait for the
        // next change.
        if (binding) {
            listener.onBindStart()
        } else {
            listener.onBindEnd()
        }
        listeners.add(listener)
    }

    fun removeListener(listener: AccountListener) {
        listeners.remove(listener)
    }

    fun bindAccount(callback: ((Boolean) -> Unit)? = null) {
        BindingCallbackSender.reportBinding(lastAccountId.toString(), AccountBindingCallback(callback))
    }
}
