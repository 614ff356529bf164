package work

typealias WorkData = androidx.work.Data
