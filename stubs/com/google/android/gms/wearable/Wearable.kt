// Stand-in for the Play services Wearable data layer's clients (see README, stubs/): a watch and
// Google Play services are a device and a host program that are not here. The data layer is
// in-process: put items are kept by path, connected nodes are those a caller added (none by
// default), and sent messages are kept per node. Calls return real play-services-tasks Tasks.
package com.google.android.gms.wearable

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

@Suppress("UNUSED_PARAMETER")
object Wearable {
  /** Data items on the layer, by path. */
  val dataItems = ConcurrentHashMap<String, DataItem>()

  /** Nodes connected to this device. */
  val connectedNodes: MutableList<Node> = CopyOnWriteArrayList()

  /** Messages sent to each node, by node id. */
  val sentMessages = ConcurrentHashMap<String, MutableList<MessageEvent>>()

  @JvmStatic
  fun getDataClient(context: Context) = DataClient()

  @JvmStatic
  fun getNodeClient(context: Context) = NodeClient()

  @JvmStatic
  fun getMessageClient(context: Context) = MessageClient()
}

class DataClient internal constructor() {
  fun putDataItem(request: PutDataRequest): Task<DataItem> {
    val item = DataItem(request.uri, request.dataMap, request.isUrgent)
    Wearable.dataItems[request.uri.path!!] = item
    return Tasks.forResult(item)
  }
}

class NodeClient internal constructor() {
  val connectedNodes: Task<List<Node>>
    get() = Tasks.forResult(Wearable.connectedNodes.toList())
}

class MessageClient internal constructor() {
  fun sendMessage(nodeId: String, path: String, data: ByteArray): Task<Int> {
    if (Wearable.connectedNodes.none { it.id == nodeId }) {
      return Tasks.forException(IllegalStateException("node $nodeId is not connected"))
    }
    val sent = Wearable.sentMessages.getOrPut(nodeId) { CopyOnWriteArrayList() }
    sent.add(MessageEvent(path, data))
    // The Integer is the count of messages sent to that node so far, 1 for the first, whereas Play
    // services returns a request id.
    return Tasks.forResult(sent.size)
  }
}

class Node(val id: String)
