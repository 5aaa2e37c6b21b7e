// Stands in for appcompat's menu presenter that holds the MenuPresenter.Callback.
package menuviews

import menus.MenuListener

class MenuOwner(@JvmField var callback: MenuListener? = null)
