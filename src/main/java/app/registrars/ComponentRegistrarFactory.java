/*
 * Lets one ComponentFactory class stand for eleven Firebase registrar factory methods; the int
 * chosen at construction decides which one create calls, and the same container is always passed
 * through.
 */
package app.registrars;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.firebase.concurrent.ExecutorsRegistrar;
import com.google.firebase.datatransport.TransportRegistrar;
import com.google.firebase.installations.FirebaseInstallationsRegistrar;
import com.google.firebase.platforminfo.DefaultUserAgentPublisher;
import com.google.firebase.sessions.FirebaseSessionsRegistrar;

public final class ComponentRegistrarFactory implements ComponentFactory {
  // Selects which registrar factory builds the component.
  public final int switching_field;

  /**
   * Values outside 0 to 9 are not rejected; they all select FirebaseSessionsRegistrar.a.
   */
  public ComponentRegistrarFactory(int switchingField) {
    this.switching_field = switchingField;
  }

  @Override
  public final Object create(ComponentContainer container) {
    // Returns whatever the chosen static method returns; this class keeps no cache, so each create
    // call reaches that method again.
    return switch (this.switching_field) {
      case 0 -> TransportRegistrar.c(container);
      case 1 -> TransportRegistrar.b(container);
      case 2 -> TransportRegistrar.a(container);
      case 3 -> ExecutorsRegistrar.g(container);
      case 4 -> ExecutorsRegistrar.e(container);
      case 5 -> ExecutorsRegistrar.a(container);
      case 6 -> ExecutorsRegistrar.d(container);
      case 7 -> FirebaseInstallationsRegistrar.a(container);
      case 8 -> DefaultUserAgentPublisher.a(container);
      case 9 -> FirebaseSessionsRegistrar.b(container);
      default -> FirebaseSessionsRegistrar.a(container);
    };
  }
}
