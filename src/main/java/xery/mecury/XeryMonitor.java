package xery.mecury;

/**
 * mecury sql 엔진 API
 */
public interface XeryMonitor {
}
