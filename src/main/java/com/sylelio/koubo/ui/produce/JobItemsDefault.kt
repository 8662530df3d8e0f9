package com.sylelio.koubo.ui.produce

// Default content type for list items: none
object JobItemsDefault : (com.sylelio.koubo.demo.DemoJob) -> Any? {
    /**
     * Every job yields null, so all items share one content type.
     */
    override fun invoke(item: com.sylelio.koubo.demo.DemoJob): Any? {
        return null
    }
}
