// Runs Play's routes compiler on conf/routes with its reverse routers off (the committed
// controllers/routes.java and Reverse*.scala are the reverse routers): writes router.Routes and
// router.RoutesPrefix. Called by the pom at generate-sources.
import java.io.File;
import java.util.List;

import play.routes.compiler.InjectedRoutesGenerator$;
import play.routes.compiler.RoutesCompiler;
import scala.jdk.javaapi.CollectionConverters;

public class GenerateRoutes {
    public static void main(String[] args) {
        File routes = new File(args[0]);
        File target = new File(args[1]);
        var task = new RoutesCompiler.RoutesCompilerTask(routes,
                CollectionConverters.asScala(List.<String>of()).toSeq(), true, false, false, false);
        var result = RoutesCompiler.compile(task, InjectedRoutesGenerator$.MODULE$, target);
        if (result.isLeft()) {
            System.err.println(result);
            System.exit(1);
        }
    }
}
