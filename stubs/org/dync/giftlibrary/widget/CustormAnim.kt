// Stand-in for giftlibrary's CustormAnim: the gift entry animation (gift animations are not drawn here).
package org.dync.giftlibrary.widget

class CustormAnim
