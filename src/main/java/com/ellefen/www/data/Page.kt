/*
 * Mutable paging cursor that starts at page 1 with size 10; setFirstPage resets it and nextPage
 * advances it.
 */
package com.ellefen.www.data

class Page {

    var page: Int = DEFAULT_FIRST_PAGE
    var pageSize: Int = DEFAULT_PAGE_SIZE


    companion object {

        var DEFAULT_FIRST_PAGE = 1//第一页
            private set

        var DEFAULT_PAGE_SIZE = 10//分页大小
            private set
    }


    fun setFirstPage() {
        this.page = DEFAULT_FIRST_PAGE
    }

    fun nextPage() {
        // No upper bound: from page 1, two calls give page 3.
        this.page++
    }

}
