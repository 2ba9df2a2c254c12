// Stand-in for the PermissionsDispatcher runtime, which is not served: the request that a rationale
// dialog goes on with or drops.
package permissions.dispatcher;

public interface PermissionRequest {
    void proceed();

    void cancel();
}
