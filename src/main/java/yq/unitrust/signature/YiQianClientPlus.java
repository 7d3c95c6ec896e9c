package yq.unitrust.signature;

/**
 * 云用户签名客户端
 */
public class YiQianClientPlus extends YiQianClient {
}
