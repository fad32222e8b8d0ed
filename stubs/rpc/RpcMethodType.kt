// Stand-in for gRPC's MethodDescriptor.MethodType.
package rpc

enum class RpcMethodType { SERVER_STREAMING }
