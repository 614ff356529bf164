package result

typealias Reply = channel.ResultSink
